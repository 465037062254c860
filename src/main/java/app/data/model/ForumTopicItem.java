package app.data.model;

/**
 * A row of a topic list: a forum (its id, name, description, logo and new-post flag) or a topic
 * (its id in topicId and the topic's fields).
 */
public class ForumTopicItem extends Topic {
    public enum ItemType {Forum, Topic}

    public ItemType type;
    public String forumName;
    public String forumDescription;
    public String forumLogoUrl;
    public String topicId;
}
