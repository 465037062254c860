package com.appyet.context;

import android.widget.TextView;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

import app.core.util.ColorUtils;

/**
 * The app's theme, from the metadata.
 */
public class ThemeManager {
    private final MetadataTheme theme;

    public ThemeManager(MetadataTheme theme) {
        this.theme = theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDark;
    }

    public MetadataTheme getCurrentTheme() {
        return theme;
    }

    public int getAccentColor() {
        return ColorUtils.parseColor(theme.AccentColor);
    }

    public int getBadgeBackgroundColor() {
        return ColorUtils.parseColor(theme.BadgeBgColor);
    }

    public int getBadgeTextColor() {
        return ColorUtils.parseColor(theme.BadgeTextColor);
    }

    /**
     * The snackbar in the action bar's colour, its text in the contrasting one and its action in
     * the accent colour.
     */
    public void applySnackbarTheme(Snackbar snackbar) {
        snackbar.getView().setBackgroundColor(ColorUtils.parseColor(theme.ActionBarBgColor));
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextColor(ColorUtils.getContrastTextColor(theme.ActionBarBgColor));
        snackbar.setActionTextColor(getAccentColor());
    }
}
