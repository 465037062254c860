package com.appyet.metadata;

import java.util.List;

/**
 * The app's metadata (assets/metadata.json): its modules, their feeds and queries, the settings
 * flags and the theme.
 */
public class Metadata {
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
}
