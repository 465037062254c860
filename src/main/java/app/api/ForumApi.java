/*
 * Wraps an Apache XML-RPC client bound to one forum endpoint and turns the server's reply structs
 * into model objects and ApiResult values. The public token field holds the session: login stores
 * it on success, logout clears it, and every user call sends it as the first parameter, through
 * userStruct or by hand. Replies are read as maps by struct, and result reads the "result" and
 * "message" keys so each public method only has to add its data. Paged calls take a start index
 * and a count that the caller has already worked out.
 */
package app.api;

import android.net.Uri;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import app.core.api.forum.ApiResult;
import app.core.data.forum.ForumData;
import app.core.model.forum.Conversation;
import app.core.model.forum.ConversationPage;
import app.core.model.forum.ForumUser;
import app.core.model.forum.Message;
import app.data.model.Forum;
import app.data.model.Topic;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The forum's XML-RPC client. Calls that act for a user send the session token that login got
 * first (empty for a guest); paged calls send the first index and the page size.
 */
public class ForumApi {
    /**
     * Configured once in the constructor and shared by every call on this instance.
     */
    private final XmlRpcClient client = new XmlRpcClient();
    /**
     * Session token sent as the first parameter of user calls; empty means guest. It is public so
     * the manager can restore a saved token and clear it when the server no longer knows the
     * session.
     */
    public String token = "";

    public ForumApi(String url) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(url));
        } catch (MalformedURLException ex) {
            // A malformed endpoint becomes an unchecked exception carrying the URL, so creating a
            // client needs no checked handling.
            throw new IllegalArgumentException(url, ex);
        }
        // Lets a call carry an absent value (a guest's missing credentials) as nil.
        config.setEnabledForExtensions(true);
        // Timeouts are in milliseconds: 15 s to connect and 30 s to wait for a reply. Running past
        // either one surfaces as an XmlRpcException from execute.
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(30000);
        client.setConfig(config);
    }

    /** The topic's page on the forum's site. */
    public static String buildTopicUrl(ForumData forum, String topicId, String title, String forumId, boolean isAnnouncement) {
        // Example: "Hello, World!" is lowercased to "hello, world!", each run of non-alphanumerics
        // becomes "-" giving "hello-world-", the edge hyphen is stripped to "hello-world", and the
        // slug is "-hello-world". A null title adds no slug.
        String slug = title == null ? "" : "-" + title.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        // Needs forum.config loaded first (site_url comes from the server config). The forum id is
        // percent-encoded as the query value.
        return forum.config.get("site_url") + "/" + (isAnnouncement ? "announcement" : "topic") + "/" + topicId + slug
                + "?forum=" + Uri.encode(forumId);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> struct(String method, Object... params) throws XmlRpcException {
        // The reply is cast to a map, so a method whose reply is an array would throw
        // ClassCastException here; that is why getForums calls the client directly.
        return (Map<String, Object>) client.execute(method, params);
    }

    private static <T> ApiResult<T> result(Map<String, Object> struct, T data) {
        // Success only when "result" is exactly Boolean.TRUE, so a missing or non-boolean value
        // counts as failure. The message may be null.
        return new ApiResult<>(Boolean.TRUE.equals(struct.get("result")), (String) struct.get("message"), data);
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getConfig() throws XmlRpcException {
        // The cast relies on the library handing structs back as HashMap instances.
        return (HashMap<String, Object>) struct("get_config");
    }

    public ApiResult<Void> login(String userName, String password) throws XmlRpcException {
        Map<String, Object> struct = struct("login", userName, password);
        // The token changes only on success; a failed login keeps whatever token was there before.
        if (Boolean.TRUE.equals(struct.get("result"))) token = (String) struct.get("token");
        return result(struct, null);
    }

    public ApiResult<Void> logout() throws XmlRpcException {
        // The result is built before the token is cleared. The token is then cleared even when the
        // server reports failure, but an exception from the call skips the clearing and leaves it
        // in place.
        ApiResult<Void> result = result(struct("logout", token), null);
        token = "";
        return result;
    }

    /** The signed-in user; null for a guest or a session the server no longer knows. */
    public ForumUser getUser() throws XmlRpcException {
        Map<String, Object> struct = struct("get_user", token);
        // Any reply that is not a success gives null rather than a partly filled user.
        if (!Boolean.TRUE.equals(struct.get("result"))) return null;
        ForumUser user = new ForumUser();
        user.userId = (String) struct.get("user_id");
        user.userName = (String) struct.get("username");
        user.avatarUrl = (String) struct.get("avatar_url");
        return user;
    }

    /** get_forums or get_subscribed_forums. */
    public List<Forum> getForums(String method) throws XmlRpcException {
        List<Forum> forums = new ArrayList<>();
        // Forum lists come back as a bare array rather than a struct, so execute is called
        // directly with the token as the only parameter.
        for (Object o : (Object[]) client.execute(method, new Object[]{token})) {
            Map<?, ?> s = (Map<?, ?>) o;
            Forum forum = new Forum();
            forum.id = (String) s.get("forum_id");
            forum.parentId = (String) s.get("parent_id");
            forum.name = (String) s.get("forum_name");
            forum.description = (String) s.get("description");
            // A flag that is missing or not a boolean is read as false.
            forum.isCategory = Boolean.TRUE.equals(s.get("is_category"));
            forum.hasNewPost = Boolean.TRUE.equals(s.get("new_post"));
            forum.logoUrl = (String) s.get("logo_url");
            forums.add(forum);
        }
        return forums;
    }

    /** A call made for the user: the token, then the parameters. */
    private Map<String, Object> userStruct(String method, Object... params) throws XmlRpcException {
        // Example: with token "abc" and params ("5", 0, 20), the array sent is ["abc", "5", 0,
        // 20].
        Object[] all = new Object[params.length + 1];
        all[0] = token;
        System.arraycopy(params, 0, all, 1, params.length);
        return struct(method, all);
    }

    /** A call that only succeeds or fails: new_topic, new_conversation or register. */
    public ApiResult<Void> post(String method, Object... params) throws XmlRpcException {
        return result(userStruct(method, params), null);
    }

    /** A topic list call (its parameters after the token); data is null when it failed. */
    public ApiResult<List<Topic>> getTopics(String method, Object... params) throws XmlRpcException {
        Map<String, Object> struct = userStruct(method, params);
        // The "topics" array is read only after success; on failure the data is null and the
        // server's message is kept.
        if (!Boolean.TRUE.equals(struct.get("result"))) return result(struct, null);
        List<Topic> topics = new ArrayList<>();
        for (Object o : (Object[]) struct.get("topics")) {
            Map<?, ?> s = (Map<?, ?>) o;
            Topic topic = new Topic();
            topic.id = (String) s.get("topic_id");
            topic.forumId = (String) s.get("forum_id");
            topic.title = (String) s.get("title");
            topic.authorName = (String) s.get("author_name");
            // Counts are unboxed from Integer, so a topic struct that lacks one of these keys
            // throws NullPointerException.
            topic.replyCount = (Integer) s.get("reply_count");
            topic.viewCount = (Integer) s.get("view_count");
            topic.likeCount = (Integer) s.get("like_count");
            topic.isClosed = Boolean.TRUE.equals(s.get("is_closed"));
            topic.isDeleted = Boolean.TRUE.equals(s.get("is_deleted"));
            topic.isNew = Boolean.TRUE.equals(s.get("is_new"));
            topic.isSubscribed = Boolean.TRUE.equals(s.get("is_subscribed"));
            // XML-RPC dateTime values arrive as java.util.Date.
            topic.postTime = (Date) s.get("post_time");
            topic.lastPostTime = (Date) s.get("last_post_time");
            topic.shortContent = (String) s.get("short_content");
            topic.iconUrl = (String) s.get("icon_url");
            topics.add(topic);
        }
        return result(struct, topics);
    }

    /** get_conversation (its messages, oldest first) or get_inbox (the user's private messages). */
    public ApiResult<List<Message>> getMessages(String method, Object... params) throws XmlRpcException {
        Map<String, Object> struct = userStruct(method, params);
        // Same failure path as the topic lists: no "messages" array is read, and the data is null.
        if (!Boolean.TRUE.equals(struct.get("result"))) return result(struct, null);
        List<Message> messages = new ArrayList<>();
        for (Object o : (Object[]) struct.get("messages")) {
            Map<?, ?> s = (Map<?, ?>) o;
            Message message = new Message();
            message.author = (String) s.get("author");
            message.subject = (String) s.get("subject");
            message.text = (String) s.get("text");
            message.time = (Date) s.get("time");
            messages.add(message);
        }
        return result(struct, messages);
    }

    /** The forum's members, each with whether they are signed in now. */
    public ApiResult<List<ForumUser>> getMembers() throws XmlRpcException {
        // The token is the only parameter.
        Map<String, Object> struct = userStruct("get_members");
        if (!Boolean.TRUE.equals(struct.get("result"))) return result(struct, null);
        List<ForumUser> members = new ArrayList<>();
        for (Object o : (Object[]) struct.get("members")) {
            Map<?, ?> s = (Map<?, ?>) o;
            ForumUser user = new ForumUser();
            user.userId = (String) s.get("user_id");
            user.userName = (String) s.get("username");
            user.isOnline = Boolean.TRUE.equals(s.get("is_online"));
            members.add(user);
        }
        return result(struct, members);
    }

    /** The forum's figures: total_topics, total_posts, total_members and online_members. */
    public ApiResult<Map<String, Object>> getBoardStat() throws XmlRpcException {
        Map<String, Object> struct = userStruct("get_board_stat");
        // The whole reply is the data, so it holds the "result" and "message" keys alongside the
        // figures.
        return result(struct, struct);
    }

    /** subscribe_topic or unsubscribe_topic. */
    public ApiResult<Void> setSubscription(String method, String topicId) throws XmlRpcException {
        // The token and topic id are passed in the same order userStruct would give.
        return result(struct(method, token, topicId), null);
    }

    @SuppressWarnings("unchecked")
    public ApiResult<ConversationPage> getConversations(int start, int count) throws XmlRpcException {
        // Start index and count follow the token, and the caller computes them.
        Map<String, Object> struct = struct("get_conversations", token, start, count);
        if (!Boolean.TRUE.equals(struct.get("result"))) return result(struct, null);
        ConversationPage page = new ConversationPage();
        page.conversations = new ArrayList<>();
        for (Object o : (Object[]) struct.get("conversations")) {
            Map<String, Object> s = (Map<String, Object>) o;
            Conversation conversation = new Conversation();
            conversation.id = (String) s.get("conv_id");
            conversation.title = (String) s.get("conv_title");
            conversation.authorId = (String) s.get("author_id");
            // Kept as the raw participant structs keyed by user id, without conversion.
            conversation.participants = (HashMap<String, Object>) s.get("participants");
            conversation.lastUpdate = (Date) s.get("last_update");
            page.conversations.add(conversation);
        }
        return result(struct, page);
    }
}
