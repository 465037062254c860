package app.data.model;

import java.util.Date;

/**
 * A row of a topic list: a forum or a topic.
 */
public class ForumTopicItem {
    public enum ItemType {Forum, Topic}

    public ItemType type;
    public String forumId;
    public String forumName;
    public String forumDescription;
    public String forumLogoUrl;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isNew;
    public boolean isSubscribed;
    public boolean isApproved;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public String authorName;
    public String authorDisplayName;
    public String authorUserName;
    public Date lastPostTime;
    public Date postTime;
    public String shortContent;
    public String iconUrl;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    public boolean canApprove;
    public boolean canBan;
}
