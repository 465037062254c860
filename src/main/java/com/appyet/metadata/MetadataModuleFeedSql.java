package com.appyet.metadata;

/**
 * The items of a FeedQuery module: Query is the condition on the FeedItem table.
 */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
