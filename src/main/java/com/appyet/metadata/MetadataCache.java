package com.appyet.metadata;

import com.appyet.data.DataStore;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.Hashtable;
import java.util.List;

/**
 * What the lists share about the feeds: the feeds, by id, their metadata, and the items of query
 * modules.
 */
public class MetadataCache {
    public List<Feed> feedsList;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> feedMetadata;

    private final Metadata metadata;
    private final DataStore dataStore;

    public MetadataCache(Metadata metadata, DataStore dataStore) {
        this.metadata = metadata;
        this.dataStore = dataStore;
    }

    /**
     * A page of the items matching the query of the module's metadata; null when it has none.
     */
    public List<FeedItem> getFeedItemsByQuery(Module module, long limit, long offset) {
        for (MetadataModule metadataModule : metadata.MetadataModules) {
            if (metadataModule.Guid.equals(module.getGuid())) {
                for (MetadataModuleFeedSql sql : metadata.MetadataModuleFeedSqls) {
                    if (sql.ModuleId == metadataModule.Id) {
                        return dataStore.getFeedItems(sql.Query, limit, offset);
                    }
                }
            }
        }
        return null;
    }
}
