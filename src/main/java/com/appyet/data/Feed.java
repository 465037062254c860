/*
 * Holds one feed of a module: its identity, links, the format it was last parsed as, the ETag sent
 * back to the server, and its items in a list created with the feed.
 */
package com.appyet.data;

import java.util.ArrayList;
import java.util.List;

public class Feed {
    public enum FeedTypeEnum {RSS, ATOM, RDF}

    /**
     * Boxed, so it can be null, unlike ModuleId.
     */
    private Long FeedId;
    private long ModuleId;
    private String Guid;
    private String Title;
    private String Link;
    private String ImageLink;
    private FeedTypeEnum FeedType;
    private String ETag;
    /**
     * getFeedItems returns this same list, not a copy, so callers add items through it; with no
     * setter, the list is never replaced.
     */
    private List<FeedItem> FeedItems = new ArrayList<>();

    public Long getFeedId() { return FeedId; }
    public void setFeedId(Long feedId) { FeedId = feedId; }
    public long getModuleId() { return ModuleId; }
    public void setModuleId(long moduleId) { ModuleId = moduleId; }
    public String getGuid() { return Guid; }
    public void setGuid(String guid) { Guid = guid; }
    public String getTitle() { return Title; }
    public void setTitle(String title) { Title = title; }
    public String getLink() { return Link; }
    public void setLink(String link) { Link = link; }
    public String getImageLink() { return ImageLink; }
    public void setImageLink(String imageLink) { ImageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return FeedType; }
    public void setFeedType(FeedTypeEnum feedType) { FeedType = feedType; }
    public String getETag() { return ETag; }
    public void setETag(String eTag) { ETag = eTag; }
    public List<FeedItem> getFeedItems() { return FeedItems; }
}
