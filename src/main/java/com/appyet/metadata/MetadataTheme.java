/*
 * The theme of the metadata: whether it is dark, and colours held as strings.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public boolean IsDark;
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public String AccentColor;
    public String BadgeBgColor;
    public String BadgeTextColor;
}
