package app.data.model;

public class Forum {
    public String id;
    public String name;
    public String description;
    public boolean hasNewPost;
    public String logoUrl;
    public boolean isCategory;
}
