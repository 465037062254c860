/*
 * Drives the application's forum manager against a stub forum server, under Robolectric so the
 * application context is real. Most tests call getForum for forum 7 first and sign in through
 * signIn where a call needs a user. The tests cover config flags and topic URLs, login with a
 * saved session that a restarted manager restores and then drops, topic lists by mode and page,
 * the subscription cache, what guests are refused, user lists and search, and paged conversations
 * with their participants.
 */
package app.core.data.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.api.ForumApi;
import app.core.api.forum.ApiResult;
import app.core.model.forum.Conversation;
import app.core.model.forum.ConversationPage;
import app.data.model.Topic;
import stub.StubServer;

/**
 * The forum module's calls, as the forum screens make them, against the stub forum server.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumManagerTest {
    /**
     * As a JUnit rule it wraps every test method, so the stub server is up whenever a test runs.
     */
    @Rule
    public final StubServer server = new StubServer(StubServer.DEFAULT_PORT);
    private static final long FORUM = 7;

    private ForumManager forums;

    @Before
    public void start() {
        // Uses the manager the application holds rather than a new one, so the sign-in made within
        // a test is seen by the calls that follow.
        forums = ((ApplicationContext) RuntimeEnvironment.getApplication()).forumManager;
    }

    /**
     * Order matters: the forum is loaded before login, and the user is loaded after it, so
     * forum.user and isSignedIn reflect the session; a failed login fails the calling test here.
     */
    private void signIn(String name, String password) throws Exception {
        forums.getForum(FORUM);
        assertTrue(forums.login(name, password).success);
        forums.loadUser(FORUM);
    }

    /**
     * Collects titles in list order so a whole result can be compared with one assertEquals.
     */
    private static List<String> titles(List<Topic> topics) {
        List<String> titles = new ArrayList<>();
        for (Topic topic : topics) titles.add(topic.title);
        return titles;
    }

    @Test
    public void configFlagsAndTopicUrl() throws Exception {
        ForumData forum = forums.getForum(FORUM);
        assertFalse(forum.isSignUpEnabled());
        // The flags read false until loadConfig fetches the config; the check before it shows that
        // default.
        forums.loadConfig(FORUM);
        assertTrue(forum.isSignUpEnabled() && forum.isMessageEnabled() && forum.isConversationEnabled());
        assertTrue(forum.isPeopleEnabled() && forum.isStatisticsEnabled() && forum.supportsReadState());
        assertFalse(forum.isGuestSearchEnabled());
        // The expected URL joins the topic id to the title lowercased with spaces turned into
        // hyphens, so a1 and "Forum moving to a new home" give a1-forum-moving-to-a-new-home, and
        // carries the forum id as a query parameter.
        assertEquals("http://localhost:8765/announcement/a1-forum-moving-to-a-new-home?forum=f1",
                ForumApi.buildTopicUrl(forum, "a1", "Forum moving to a new home", "f1", true));
    }

    @Test
    public void loginLoadsTheUserAndSignOutEndsTheSession() throws Exception {
        ForumData forum = forums.getForum(FORUM);
        // A failed login carries the server's message and leaves the manager logged out.
        ApiResult<Void> wrong = forums.login("wanjiru", "nope");
        assertFalse(wrong.success);
        assertEquals("Wrong user name or password", wrong.message);
        assertFalse(forums.isLoggedIn());

        signIn("wanjiru", "mugithi123");
        assertTrue(forum.isSignedIn());
        assertEquals("1", forum.user.userId);
        assertEquals("wanjiru", forum.user.userName);

        // saveState runs before signOut so the live session is stored, which is what the restarted
        // manager below restores.
        forums.saveState();
        assertTrue(forums.signOut(FORUM));
        assertFalse(forum.isSignedIn());
        assertFalse(forums.isLoggedIn());
        // a session the server no longer knows is dropped when the user is loaded
        ForumManager restarted = new ForumManager((ApplicationContext) RuntimeEnvironment.getApplication());
        restarted.getForum(FORUM);
        // Right after getForum the restored session counts as logged in, before any check with the
        // server.
        assertTrue(restarted.isLoggedIn());
        restarted.loadUser(FORUM);
        assertNull(restarted.getForum(FORUM).user);
        assertFalse(restarted.isLoggedIn());
    }

    @Test
    public void forumTopicsByModeAndPage() throws Exception {
        // The last argument picks the list: ANN returns one topic, TOP returns three, the third of
        // them marked deleted.
        assertEquals(List.of("Forum moving to a new home"), titles(forums.getTopics(FORUM, "f1", 0, 20, "ANN")));
        List<Topic> sticky = forums.getTopics(FORUM, "f1", 0, 20, "TOP");
        assertEquals(3, sticky.size());
        assertTrue(sticky.get(2).isDeleted);
        int total = 0;
        // Pages until a page comes back shorter than the page size of 20: 20 on page 0, 20 on page
        // 1 and 15 on page 2 give 55.
        for (int page = 0; ; page++) {
            List<Topic> topics = forums.getTopics(FORUM, "f1", page, 20, "");
            total += topics.size();
            if (topics.size() < 20) {
                assertEquals(2, page);
                break;
            }
        }
        assertEquals(55, total);
        assertEquals("Translation of Mwendwa wakwa (4)", forums.getTopics(FORUM, "f1", 0, 20, "").get(3).title);
        assertTrue(forums.getTopics(FORUM, "f1", 0, 20, "").get(4).isClosed);
        // Looking up a sub-forum by id gives its data, a category is flagged as such, and an id
        // the forum lacks such as f9 gives null.
        assertEquals("Choirs", forums.getForum(FORUM, "f3").name);
        assertTrue(forums.getForum(FORUM, "c1").isCategory);
        assertNull(forums.getForum(FORUM, "f9"));
    }

    @Test
    public void subscriptionsAndTheirCache() throws Exception {
        signIn("wanjiru", "mugithi123");
        assertEquals(2, forums.getSubscribedTopics(FORUM, 0, 20).size());
        forums.loadSubscribedForums(FORUM);
        assertEquals("Events", forums.getSubscribedForums(FORUM).get(0).name);

        // Subscribing succeeds but the next read still returns the cached 2 topics; only after
        // clearSubscribedTopics is the list fetched again, now with 3.
        assertTrue(forums.subscribeTopic(FORUM, "t10").success);
        assertEquals(2, forums.getSubscribedTopics(FORUM, 0, 20).size());
        forums.clearSubscribedTopics(FORUM);
        List<Topic> subscribed = forums.getSubscribedTopics(FORUM, 0, 20);
        assertEquals(3, subscribed.size());
        assertTrue(subscribed.get(0).isSubscribed);

        // Removal follows the same order: unsubscribe, clear the cache, and the count falls back
        // to 2.
        assertTrue(forums.unsubscribeTopic(FORUM, "t2").success);
        forums.clearSubscribedTopics(FORUM);
        assertEquals(2, forums.getSubscribedTopics(FORUM, 0, 20).size());
    }

    @Test
    public void guestsCannotSubscribeOrSearch() throws Exception {
        // The forum is loaded but nobody signs in: subscribe fails with a message, searchTopics
        // returns null rather than a list, and conversations fail.
        forums.getForum(FORUM);
        ApiResult<Void> result = forums.subscribeTopic(FORUM, "t10");
        assertFalse(result.success);
        assertEquals("Sign in to subscribe", result.message);
        assertNull(forums.searchTopics(FORUM, 0, 20, "chords"));
        assertFalse(forums.getConversations(FORUM, 0, 20).success);
    }

    @Test
    public void userListsAndSearch() throws Exception {
        signIn("kamau", "guitar456");
        // Every topic started by the user has that author name; the two pages of participated
        // topics hold 20 and 11, 31 in all, the same as 21 started plus 10 replied.
        List<Topic> started = forums.getTopicsStartedBy(FORUM, "kamau", "2").data;
        assertEquals(21, started.size());
        for (Topic topic : started) assertEquals("kamau", topic.authorName);
        assertEquals(10, forums.getTopicsRepliedBy(FORUM, "kamau", "2").data.size());
        assertEquals(20, forums.getParticipatedTopics(FORUM, 0, 20, "kamau", "2").size());
        assertEquals(11, forums.getParticipatedTopics(FORUM, 1, 20, "kamau", "2").size());
        assertEquals(61, forums.getLatestTopics(FORUM, 0, 100).size());
        // Search ignores case: CHOIR matches exactly one title.
        assertEquals(List.of("Choir competitions 2026"), titles(forums.searchTopics(FORUM, 0, 20, "CHOIR")));
        assertEquals(12, forums.searchTopics(FORUM, 0, 20, "chords").size());
        assertEquals(61, forums.getUnreadTopics(FORUM, 0, 100).size());
    }

    @Test
    public void conversationsArePagedWithTheirParticipants() throws Exception {
        signIn("wanjiru", "mugithi123");
        // With a page size of 2 over three conversations, page 0 holds 2 and page 1 the last one.
        ConversationPage first = forums.getConversations(FORUM, 0, 2).data;
        assertEquals(2, first.conversations.size());
        assertEquals(1, forums.getConversations(FORUM, 1, 2).data.conversations.size());
        Conversation c = first.conversations.get(0);
        assertEquals("About the Nakuru show", c.title);
        // Participants are raw maps keyed by user id with the user name held as bytes, so the test
        // decodes them as UTF-8.
        HashMap<?, ?> author = (HashMap<?, ?>) c.participants.get(c.authorId);
        assertEquals("kamau", new String((byte[]) author.get("username"), StandardCharsets.UTF_8));
        // assertSame on the class demands a plain java.util.Date, not a subclass.
        assertSame(java.util.Date.class, c.lastUpdate.getClass());
    }
}
