package app.data.model;

public class Forum {
    public String id;
    /** The forum or category it belongs to; null at the top. */
    public String parentId;
    public String name;
    public String description;
    public boolean hasNewPost;
    public String logoUrl;
    public boolean isCategory;
}
