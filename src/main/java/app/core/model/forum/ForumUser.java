/*
 * A forum user; get_user fills the avatar and get_members the online flag.
 */
package app.core.model.forum;

public class ForumUser {
    public String userName;
    public String userId;
    public String avatarUrl;
    public boolean isOnline;
}
