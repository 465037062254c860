/*
 * Answers forum calls from in-memory users, forums, topics and conversations that the constructor
 * seeds, so every change made through call() lasts only as long as this object. call() picks the
 * handler by method name and treats the first parameter as a session token from login; an unknown
 * token makes the caller a guest. The handlers share the users, sessions, topics and conversations
 * collections, and the paged lists sort on those times.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Stand-in for a forum server (a stub, not a real forum): the XML-RPC calls the app's ForumApi
 * makes, answered from in-memory forums, topics, users and conversations written for this
 * project, with real paging, subscriptions, sign-in, sign-up, posting and search. Sessions are
 * tokens that login hands out; a call made with none (or an unknown one) is a guest's.
 */
public class ForumStub {
    private static final long HOUR = 3600000L;
    /**
     * Seeded times are offsets back from this fixed instant, not from the clock; only newTopic and
     * newConversation stamp the current time, so the new items they add sort against seeded ones
     * by the real date.
     */
    private static final long NOW = 1796061600000L; // 2026-11-30 18:00 UTC

    static class User {
        final String id;
        final String name;
        final String password;
        final Set<String> subscribedTopics = new HashSet<>();
        final Set<String> subscribedForums = new HashSet<>();
        final Set<String> readTopics = new HashSet<>();
        final List<Object[]> inbox = new ArrayList<>(); // sender, subject, time

        User(String id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    static class Topic {
        String id;
        String forumId;
        String title;
        User author;
        final List<User> repliers = new ArrayList<>();
        int views;
        int likes;
        String mode = "";
        boolean closed;
        boolean deleted;
        Date posted;
        Date lastPost;
        String content;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final List<Object[]> forums = new ArrayList<>(); // id, name, description, parent id, is category
    private final List<Topic> topics = new ArrayList<>();
    private final List<Object[]> conversations = new ArrayList<>(); // id, title, author, participants, last update, messages
    private final String siteUrl;

    public ForumStub(String siteUrl) {
        this.siteUrl = siteUrl;
        User wanjiru = user("1", "wanjiru", "mugithi123");
        User kamau = user("2", "kamau", "guitar456");
        forum("c1", "Music", "Songs and the people who sing them", null, true);
        forum("f1", "Mugithi songs", "The one-man-guitar songs", "c1", false);
        forum("f2", "Gospel", "Kikuyu gospel music", "c1", false);
        forum("f3", "Choirs", "Church and school choirs", "f2", false);
        forum("c2", "Community", "Meet the other listeners", null, true);
        forum("f4", "Events", "Shows and concerts", "c2", false);
        forum("f5", "Off topic", "Anything else", "c2", false);

        String[] subjects = {"Who first sang", "Guitar chords for", "Lyrics of", "Best live version of", "Translation of"};
        String[] songs = {"Mwendwa wakwa", "Ngoma cia mucii", "Mugithi wa Nyeri", "Kanyoni", "Wendo wa ma"};
        for (int i = 1; i <= 55; i++) {
            topic("t" + i, "f1", subjects[i % 5] + " " + songs[(i / 5) % 5] + " (" + i + ")", i % 3 == 0 ? kamau : wanjiru, i);
        }
        topic("s1", "f1", "Read first: how to post songs", wanjiru, 60).mode = "TOP";
        topic("s2", "f1", "Song request thread", kamau, 61).mode = "TOP";
        Topic removed = topic("s3", "f1", "Old rules", wanjiru, 62);
        removed.mode = "TOP";
        removed.deleted = true;
        topic("a1", "f1", "Forum moving to a new home", wanjiru, 63).mode = "ANN";
        topics.get(4).closed = true;
        String[][] others = {{"f2", "Ngai ni mwega chords"}, {"f2", "Favourite hymns"}, {"f3", "Choir competitions 2026"},
                {"f4", "Mugithi night in Nakuru"}, {"f4", "Live show in Thika"}, {"f5", "Say hello"}};
        for (int i = 0; i < others.length; i++) {
            topic("o" + (i + 1), others[i][0], others[i][1], i % 2 == 0 ? kamau : wanjiru, 70 + i);
        }
        for (Topic topic : topics) {
            if (topic.author == wanjiru && Integer.parseInt(topic.id.replaceAll("\\D", "")) % 4 == 0) topic.repliers.add(kamau);
            if (topic.author == kamau) topic.repliers.add(wanjiru);
        }
        wanjiru.subscribedTopics.add("t2");
        wanjiru.subscribedTopics.add("o4");
        wanjiru.subscribedForums.add("f4");
        wanjiru.readTopics.add("t1");
        wanjiru.readTopics.add("t2");
        kamau.subscribedForums.add("f2");
        conversations.add(conversation("m1", "About the Nakuru show", kamau, wanjiru, new Date(NOW - 2 * HOUR),
                "Are you going to the Nakuru show?", "Yes, with my sister.", "See you there!"));
        conversations.add(conversation("m2", "Chords you asked for", wanjiru, kamau, new Date(NOW - 5 * HOUR),
                "Here are the chords of Kanyoni: G, C, D.", "Thank you!"));
        conversations.add(conversation("m3", "Welcome", kamau, wanjiru, new Date(NOW - 9 * HOUR),
                "Welcome to the forum, Wanjiru.", "Thanks, glad to be here."));
        wanjiru.inbox.add(new Object[]{kamau, "Song request", new Date(NOW - 3 * HOUR)});
        wanjiru.inbox.add(new Object[]{kamau, "Choir practice", new Date(NOW - 30 * HOUR)});
        kamau.inbox.add(new Object[]{wanjiru, "Guitar lessons", new Date(NOW - 7 * HOUR)});
    }

    private User user(String id, String name, String password) {
        User user = new User(id, name, password);
        users.put(name, user);
        return user;
    }

    private void forum(String id, String name, String description, String parent, boolean category) {
        forums.add(new Object[]{id, name, description, parent, category});
    }

    private Topic topic(String id, String forumId, String title, User author, int age) {
        Topic topic = new Topic();
        topic.id = id;
        topic.forumId = forumId;
        topic.title = title;
        topic.author = author;
        topic.views = age * 7 % 50;
        topic.likes = age % 4;
        topic.posted = new Date(NOW - age * 10 * HOUR);
        topic.lastPost = new Date(NOW - age * HOUR);
        topics.add(topic);
        return topic;
    }

    /** A conversation between its author and the other user: the lines alternate, the author's first, an hour apart. */
    private Object[] conversation(String id, String title, User author, User other, Date last, String... lines) {
        Map<String, Object> people = new HashMap<>();
        for (User user : new User[]{author, other}) {
            Map<String, Object> person = new HashMap<>();
            person.put("username", user.name.getBytes(StandardCharsets.UTF_8));
            person.put("icon_url", siteUrl + "/images/" + user.id + ".png");
            people.put(user.id, person);
        }
        List<Object[]> messages = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            messages.add(new Object[]{i % 2 == 0 ? author : other, lines[i], new Date(last.getTime() - (lines.length - 1 - i) * HOUR)});
        }
        return new Object[]{id, title, author, people, last, messages};
    }

    /** Answers one call: its method name and parameters. */
    public Object call(String method, Object[] p) {
        // Sessions are kept only in this map and never expire; a token stays valid until logout
        // removes it.
        User me = p.length > 0 ? sessions.get(String.valueOf(p[0])) : null;
        switch (method) {
            case "get_config":
                return config();
            case "login":
                return login((String) p[0], (String) p[1]);
            case "logout":
                sessions.remove(String.valueOf(p[0]));
                return result(true, null);
            case "get_user":
                return me == null ? result(false, "Not signed in") : userStruct(me);
            case "get_forums":
                return forumList(f -> true, me);
            case "get_subscribed_forums":
                return me == null ? new Object[0] : forumList(f -> me.subscribedForums.contains(f[0]), me);
            case "get_topics":
                return page(t -> t.forumId.equals(p[1]) && t.mode.equals(p[4]), me, p[2], p[3]);
            case "get_subscribed_topics":
                return me == null ? page(t -> false, null, p[1], p[2]) : page(t -> me.subscribedTopics.contains(t.id), me, p[1], p[2]);
            case "get_participated_topics":
                return page(t -> t.mode.isEmpty() && (by(t, (String) p[1], (String) p[4]) || repliedBy(t, (String) p[1], (String) p[4])), me, p[2], p[3]);
            case "get_unread_topics":
                return me == null ? page(t -> false, null, p[1], p[2]) : page(t -> t.mode.isEmpty() && !me.readTopics.contains(t.id), me, p[1], p[2]);
            case "get_latest_topics":
                return page(t -> t.mode.isEmpty(), me, p[1], p[2]);
            case "get_user_topics":
                return page(t -> t.mode.isEmpty() && by(t, (String) p[1], (String) p[2]), me, 0, Integer.MAX_VALUE);
            case "get_user_replied_topics":
                return page(t -> t.mode.isEmpty() && repliedBy(t, (String) p[1], (String) p[2]), me, 0, Integer.MAX_VALUE);
            case "search_topics":
                if (me == null && !(Boolean) config().get("guest_search")) return result(false, "Sign in to search");
                return page(t -> t.title.toLowerCase().contains(((String) p[1]).toLowerCase()), me, p[2], p[3]);
            case "subscribe_topic":
            case "unsubscribe_topic":
                if (me == null) return result(false, "Sign in to subscribe");
                if (method.startsWith("un")) me.subscribedTopics.remove(p[1]);
                else me.subscribedTopics.add((String) p[1]);
                return result(true, null);
            case "get_conversations":
                return me == null ? result(false, "Sign in to see your conversations") : conversations(me, (Integer) p[1], (Integer) p[2]);
            case "get_conversation":
                return me == null ? result(false, "Sign in to see your conversations") : conversation(me, (String) p[1]);
            case "get_inbox":
                return me == null ? result(false, "Sign in to see your messages") : inbox(me);
            case "new_topic":
                return newTopic(me, (String) p[1], (String) p[2], (String) p[3]);
            case "new_conversation":
                return newConversation(me, (String) p[1], (String) p[2], (String) p[3]);
            case "register":
                return register((String) p[1], (String) p[3]);
            case "get_members":
                return members();
            case "get_board_stat":
                return boardStat();
            default:
                throw new IllegalArgumentException("No method " + method);
        }
    }

    /**
     * The feature flags are fixed values built anew on each call, so guests can never search here.
     */
    private Map<String, Object> config() {
        Map<String, Object> config = new HashMap<>();
        config.put("site_url", siteUrl);
        config.put("sign_up", true);
        config.put("messages", true);
        config.put("conversations", true);
        config.put("people", true);
        config.put("statistics", true);
        config.put("guest_search", false);
        config.put("read_state", true);
        return config;
    }

    private Map<String, Object> login(String name, String password) {
        User user = users.get(name);
        if (user == null || !user.password.equals(password)) return result(false, "Wrong user name or password");
        // A random token stands in for a session; nothing else about the client is recorded.
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        Map<String, Object> result = result(true, null);
        result.put("token", token);
        return result;
    }

    private Map<String, Object> userStruct(User user) {
        Map<String, Object> struct = result(true, null);
        struct.put("user_id", user.id);
        struct.put("username", user.name);
        struct.put("avatar_url", siteUrl + "/images/" + user.id + ".png");
        return struct;
    }

    private static Map<String, Object> result(boolean ok, String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", ok);
        if (message != null) result.put("message", message);
        return result;
    }

    private Object[] forumList(Predicate<Object[]> which, User me) {
        List<Object> list = new ArrayList<>();
        for (Object[] f : forums) {
            if (!which.test(f)) continue;
            Map<String, Object> struct = new HashMap<>();
            struct.put("forum_id", f[0]);
            struct.put("forum_name", f[1]);
            struct.put("description", f[2]);
            if (f[3] != null) struct.put("parent_id", f[3]);
            struct.put("is_category", f[4]);
            boolean fresh = false;
            for (Topic t : topics) fresh |= t.forumId.equals(f[0]) && me != null && !me.readTopics.contains(t.id);
            struct.put("new_post", fresh);
            struct.put("logo_url", siteUrl + "/images/" + (forums.indexOf(f) % 3 + 1) + ".png");
            list.add(struct);
        }
        return list.toArray();
    }

    private static boolean by(Topic t, String name, String id) {
        return t.author.name.equals(name) || t.author.id.equals(id);
    }

    private static boolean repliedBy(Topic t, String name, String id) {
        for (User u : t.repliers) if (u.name.equals(name) || u.id.equals(id)) return true;
        return false;
    }

    /** The matching topics, newest post first, from start, at most count; with their total. */
    private Map<String, Object> page(Predicate<Topic> which, User me, Object start, Object count) {
        List<Topic> found = new ArrayList<>();
        for (Topic t : topics) if (which.test(t)) found.add(t);
        found.sort((a, b) -> b.lastPost.compareTo(a.lastPost));
        int from = Math.min((Integer) start, found.size());
        int to = (int) Math.min((long) from + (Integer) count, found.size());
        List<Object> list = new ArrayList<>();
        for (Topic t : found.subList(from, to)) {
            Map<String, Object> struct = new HashMap<>();
            struct.put("topic_id", t.id);
            struct.put("forum_id", t.forumId);
            struct.put("title", t.title);
            struct.put("author_name", t.author.name);
            struct.put("author_id", t.author.id);
            struct.put("reply_count", t.repliers.size());
            struct.put("view_count", t.views);
            struct.put("like_count", t.likes);
            struct.put("is_closed", t.closed);
            struct.put("is_deleted", t.deleted);
            struct.put("is_new", me != null && !me.readTopics.contains(t.id));
            struct.put("is_subscribed", me != null && me.subscribedTopics.contains(t.id));
            struct.put("post_time", t.posted);
            struct.put("last_post_time", t.lastPost);
            struct.put("short_content", t.content != null ? t.content : "About " + t.title.toLowerCase() + ".");
            struct.put("icon_url", siteUrl + "/images/" + t.author.id + ".png");
            list.add(struct);
        }
        Map<String, Object> result = result(true, null);
        result.put("total", found.size());
        result.put("topics", list.toArray());
        return result;
    }

    private Map<String, Object> conversations(User me, int start, int count) {
        List<Object> list = new ArrayList<>();
        List<Object[]> mine = new ArrayList<>();
        for (Object[] c : conversations) if (((Map<?, ?>) c[3]).containsKey(me.id)) mine.add(c);
        for (Object[] c : mine.subList(Math.min(start, mine.size()), Math.min(start + count, mine.size()))) {
            Map<String, Object> struct = new HashMap<>();
            struct.put("conv_id", c[0]);
            struct.put("conv_title", c[1]);
            struct.put("author_id", ((User) c[2]).id);
            struct.put("participants", c[3]);
            struct.put("last_update", c[4]);
            list.add(struct);
        }
        Map<String, Object> result = result(true, null);
        result.put("total", mine.size());
        result.put("conversations", list.toArray());
        return result;
    }

    private Map<String, Object> messages(List<Object[]> list, boolean subjects) {
        List<Object> structs = new ArrayList<>();
        for (Object[] m : list) {
            Map<String, Object> struct = new HashMap<>();
            struct.put("author", ((User) m[0]).name);
            struct.put(subjects ? "subject" : "text", m[1]);
            struct.put("time", m[2]);
            structs.add(struct);
        }
        Map<String, Object> result = result(true, null);
        result.put("messages", structs.toArray());
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> conversation(User me, String id) {
        for (Object[] c : conversations) {
            if (c[0].equals(id) && ((Map<?, ?>) c[3]).containsKey(me.id)) return messages((List<Object[]>) c[5], false);
        }
        return result(false, "No such conversation");
    }

    private Map<String, Object> inbox(User me) {
        List<Object[]> newestFirst = new ArrayList<>(me.inbox);
        newestFirst.sort((a, b) -> ((Date) b[2]).compareTo((Date) a[2]));
        return messages(newestFirst, true);
    }

    private Map<String, Object> newTopic(User me, String forumId, String subject, String message) {
        if (me == null) return result(false, "Sign in to post");
        if (subject.isEmpty() || message.isEmpty()) return result(false, "A topic needs a subject and a message");
        Topic topic = topic("n" + (topics.size() + 1), forumId, subject, me, 0);
        topic.posted = new Date();
        topic.lastPost = topic.posted;
        topic.content = message;
        return result(true, null);
    }

    private Map<String, Object> newConversation(User me, String recipient, String subject, String message) {
        if (me == null) return result(false, "Sign in to start a conversation");
        User other = users.get(recipient);
        if (other == null || other == me) return result(false, "No member is called " + recipient);
        if (subject.isEmpty() || message.isEmpty()) return result(false, "A conversation needs a subject and a message");
        conversations.add(0, conversation("m" + (conversations.size() + 1), subject, me, other, new Date(), message));
        return result(true, null);
    }

    private Map<String, Object> register(String name, String password) {
        if (name.isEmpty() || password.isEmpty()) return result(false, "A user name and a password are needed");
        if (users.containsKey(name)) return result(false, "The user name " + name + " is taken");
        // The new id counts the members: after the two seeded users, the first sign-up gets id 3.
        user(String.valueOf(users.size() + 1), name, password);
        return result(true, null);
    }

    private Map<String, Object> members() {
        List<Object> list = new ArrayList<>();
        for (User user : users.values()) {
            Map<String, Object> struct = new HashMap<>();
            struct.put("user_id", user.id);
            struct.put("username", user.name);
            struct.put("is_online", sessions.containsValue(user));
            list.add(struct);
        }
        Map<String, Object> result = result(true, null);
        result.put("members", list.toArray());
        return result;
    }

    private Map<String, Object> boardStat() {
        int count = 0;
        int posts = 0;
        for (Topic t : topics) {
            if (t.deleted) continue;
            count++;
            posts += 1 + t.repliers.size();
        }
        Map<String, Object> result = result(true, null);
        result.put("total_topics", count);
        result.put("total_posts", posts);
        result.put("total_members", users.size());
        result.put("online_members", new HashSet<>(sessions.values()).size());
        return result;
    }
}
