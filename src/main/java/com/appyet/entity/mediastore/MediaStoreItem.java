package com.appyet.entity.mediastore;

/**
 * A local media file, or (type 0) a header row of the media list.
 */
public class MediaStoreItem {
    public int type;
    public String name;
    /** In seconds. */
    public long duration;
    public String path;
    public String artUri;
}
