/*
 * Keeps per-module forum state and routes each call to that module's ForumApi. getForum lazily
 * creates the ForumData and its client together, reading the endpoint from the module's JSON and
 * restoring the saved token, and it marks the module as current. api goes through getForum, so the
 * two maps always fill together. Forum lists, subscribed forums and subscribed-topic pages are
 * cached in memory per module, and the subscription caches are dropped on sign-in and sign-out.
 * Page numbers become start offsets as page * size, and saveState writes every client's token to
 * preferences.
 */
package app.core.data.forum;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.context.ApplicationContext;
import com.google.gson.JsonParser;

import org.apache.xmlrpc.XmlRpcException;

import app.api.ForumApi;
import app.core.api.forum.ApiResult;
import app.core.model.forum.ConversationPage;
import app.core.model.forum.ForumUser;
import app.core.model.forum.Message;
import app.data.model.Forum;
import app.data.model.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The forum modules' accounts and their calls: one ForumData and one client per module, the
 * endpoint read from the module's data. Pages are asked for by index and size. The calls that
 * take no module act on the forum last named; saveState keeps each session for the next start.
 */
public class ForumManager {
    private final ApplicationContext app;
    private final SharedPreferences state;
    /**
     * ForumData by module id; entries are added only in getForum, always together with the
     * matching client.
     */
    private final Map<Long, ForumData> forums = new HashMap<>();
    private final Map<Long, ForumApi> apis = new HashMap<>();
    /**
     * Full forum list per module, fetched from the server once and then reused.
     */
    private final Map<Long, List<Forum>> forumLists = new HashMap<>();
    private final Map<Long, List<Forum>> subscribedForums = new HashMap<>();
    /**
     * Subscribed topics by module, then by page number.
     */
    private final Map<Long, Map<Integer, List<Topic>>> subscribedTopics = new HashMap<>();
    /**
     * The module last passed to getForum, including through any call that goes via api. isLoggedIn
     * and login act on it, and it is 0 before any call.
     */
    private long currentModuleId;

    public ForumManager(ApplicationContext app) {
        this.app = app;
        // Private preferences file where the tokens are kept between starts.
        state = app.getSharedPreferences("forum_state", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads asking for the same new module do not each create a client.
     */
    public synchronized ForumData getForum(long moduleId) {
        currentModuleId = moduleId;
        ForumData forum = forums.get(moduleId);
        if (forum == null) {
            // The module's JSON must hold a "url" string; without it get returns null and
            // getAsString throws.
            String url = JsonParser.parseString(app.dataStore.getModule(moduleId).getJsonData()).getAsJsonObject().get("url").getAsString();
            forum = new ForumData(moduleId, url);
            ForumApi api = new ForumApi(url);
            // A module with no saved token starts as a guest with an empty token.
            api.token = state.getString(moduleId + ".token", "");
            forums.put(moduleId, forum);
            apis.put(moduleId, api);
        }
        return forum;
    }

    private ForumApi api(long moduleId) {
        // Makes sure the client exists before it is looked up.
        getForum(moduleId);
        return apis.get(moduleId);
    }

    /** The forum of the module with that id; null when there is none. */
    public Forum getForum(long moduleId, String forumId) throws XmlRpcException {
        // The first call triggers the full forum fetch. This is a linear search, and it gives null
        // when no id matches.
        for (Forum forum : getForums(moduleId)) {
            if (forum.id.equals(forumId)) return forum;
        }
        return null;
    }

    /** Every category and forum of the module, fetched once; the ones with sub-forums go to its ForumData. */
    public List<Forum> getForums(long moduleId) throws XmlRpcException {
        List<Forum> list = forumLists.get(moduleId);
        if (list == null) {
            // Example: A (no parent) with children B and C adds only A, once, because break stops
            // at its first child; B and C have no children and are not added.
            list = api(moduleId).getForums("get_forums");
            List<Forum> parents = new ArrayList<>();
            for (Forum forum : list) {
                for (Forum child : list) {
                    if (forum.id.equals(child.parentId)) {
                        parents.add(forum);
                        break;
                    }
                }
            }
            // Set once, alongside the cached list.
            getForum(moduleId).forums = parents;
            forumLists.put(moduleId, list);
        }
        return list;
    }

    public void loadConfig(long moduleId) throws XmlRpcException {
        getForum(moduleId).config = api(moduleId).getConfig();
    }

    public boolean isLoggedIn() {
        // Judged by the token alone, for the current module, without asking the server.
        return !api(currentModuleId).token.isEmpty();
    }

    /** Signs in to the forum last named; the subscribed topics cached for the guest are dropped. */
    public ApiResult<Void> login(String userName, String password) throws XmlRpcException {
        // Cleared before the call, so pages fetched as a guest are not reused, even if the login
        // fails.
        subscribedTopics.remove(currentModuleId);
        return api(currentModuleId).login(userName, password);
    }

    /** Loads the signed-in user; a session the server no longer knows is dropped. */
    public void loadUser(long moduleId) throws XmlRpcException {
        ForumApi api = api(moduleId);
        getForum(moduleId).user = api.getUser();
        // Clearing the token makes isLoggedIn false, and the next saveState stores it empty.
        if (getForum(moduleId).user == null) api.token = "";
    }

    public boolean signOut(long moduleId) {
        ForumData forum = getForum(moduleId);
        // Local state is cleared before the server call, so it is gone even if logout fails.
        forum.user = null;
        subscribedForums.remove(moduleId);
        subscribedTopics.remove(moduleId);
        try {
            return api(moduleId).logout().success;
        } catch (XmlRpcException ex) {
            // On a transport failure the session is still dropped locally, and false is returned.
            api(moduleId).token = "";
            return false;
        }
    }

    public void saveState() {
        SharedPreferences.Editor editor = state.edit();
        for (Map.Entry<Long, ForumApi> entry : apis.entrySet()) {
            // Key format is the module id plus ".token", for example "42.token".
            editor.putString(entry.getKey() + ".token", entry.getValue().token);
        }
        // apply writes to disk asynchronously.
        editor.apply();
    }

    /** A page of the forum's topics: mode "TOP" for sticky ones, "ANN" for announcements, "" for the rest. */
    public List<Topic> getTopics(long moduleId, String forumId, int page, int size, String mode) throws XmlRpcException {
        // Example: page 2 with size 20 asks from index 40. A failed call gives null.
        return api(moduleId).getTopics("get_topics", forumId, page * size, size, mode).data;
    }

    /** A page of the user's subscribed topics, kept until clearSubscribedTopics. */
    public List<Topic> getSubscribedTopics(long moduleId, int page, int size) throws XmlRpcException {
        Map<Integer, List<Topic>> pages = subscribedTopics.get(moduleId);
        if (pages == null) {
            pages = new HashMap<>();
            subscribedTopics.put(moduleId, pages);
        }
        List<Topic> topics = pages.get(page);
        if (topics == null) {
            // A failed fetch stores null, so the null check makes the next call for that page
            // fetch it again.
            topics = api(moduleId).getTopics("get_subscribed_topics", page * size, size).data;
            pages.put(page, topics);
        }
        return topics;
    }

    public void clearSubscribedTopics(long moduleId) {
        subscribedTopics.remove(moduleId);
    }

    public void loadSubscribedForums(long moduleId) throws XmlRpcException {
        // Replaces any earlier list for the module.
        subscribedForums.put(moduleId, api(moduleId).getForums("get_subscribed_forums"));
    }

    public List<Forum> getSubscribedForums(long moduleId) {
        // Null until loadSubscribedForums has run for the module.
        return subscribedForums.get(moduleId);
    }

    public List<Topic> getParticipatedTopics(long moduleId, int page, int size, String userName, String userId) throws XmlRpcException {
        // The user name comes before the paging values and the user id after them.
        return api(moduleId).getTopics("get_participated_topics", userName, page * size, size, userId).data;
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int size) throws XmlRpcException {
        return api(moduleId).getTopics("get_unread_topics", page * size, size).data;
    }

    public List<Topic> getLatestTopics(long moduleId, int page, int size) throws XmlRpcException {
        return api(moduleId).getTopics("get_latest_topics", page * size, size).data;
    }

    public ApiResult<List<Topic>> getTopicsStartedBy(long moduleId, String userName, String userId) throws XmlRpcException {
        // Unpaged; the full ApiResult is returned so callers can show the server's message.
        return api(moduleId).getTopics("get_user_topics", userName, userId);
    }

    public ApiResult<List<Topic>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws XmlRpcException {
        return api(moduleId).getTopics("get_user_replied_topics", userName, userId);
    }

    public List<Topic> searchTopics(long moduleId, int page, int size, String query) throws XmlRpcException {
        return api(moduleId).getTopics("search_topics", query, page * size, size).data;
    }

    public ApiResult<Void> subscribeTopic(long moduleId, String topicId) throws XmlRpcException {
        return api(moduleId).setSubscription("subscribe_topic", topicId);
    }

    public ApiResult<Void> unsubscribeTopic(long moduleId, String topicId) throws XmlRpcException {
        return api(moduleId).setSubscription("unsubscribe_topic", topicId);
    }

    public ApiResult<ConversationPage> getConversations(long moduleId, int page, int size) throws XmlRpcException {
        // Page numbers become a start offset the same way as for the topic lists.
        return api(moduleId).getConversations(page * size, size);
    }

    public ApiResult<Void> newTopic(long moduleId, String forumId, String subject, String message) throws XmlRpcException {
        // post puts the token before these parameters.
        return api(moduleId).post("new_topic", forumId, subject, message);
    }

    public ApiResult<Void> newConversation(long moduleId, String recipient, String subject, String message) throws XmlRpcException {
        return api(moduleId).post("new_conversation", recipient, subject, message);
    }

    /** The conversation's messages, oldest first. */
    public ApiResult<List<Message>> getConversationMessages(long moduleId, String conversationId) throws XmlRpcException {
        return api(moduleId).getMessages("get_conversation", conversationId);
    }

    /** The signed-in user's private messages. */
    public ApiResult<List<Message>> getInbox(long moduleId) throws XmlRpcException {
        return api(moduleId).getMessages("get_inbox");
    }

    public ApiResult<Void> register(long moduleId, String userName, String email, String password) throws XmlRpcException {
        return api(moduleId).post("register", userName, email, password);
    }

    public ApiResult<List<ForumUser>> getMembers(long moduleId) throws XmlRpcException {
        return api(moduleId).getMembers();
    }

    public ApiResult<Map<String, Object>> getStatistics(long moduleId) throws XmlRpcException {
        return api(moduleId).getBoardStat();
    }
}
