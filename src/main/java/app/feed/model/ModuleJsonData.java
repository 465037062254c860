package app.feed.model;

import java.util.List;

/**
 * The JsonData of a FeedGroup module: the feeds it gathers.
 */
public class ModuleJsonData {
    public List<Long> feedIds;
}
