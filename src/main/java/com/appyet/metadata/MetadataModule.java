/*
 * One module entry of the metadata; MetadataCache matches it by Guid, then Id.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String JsonData;
    public String Layout;
}
