/*
 * Drives the forum module from the app's start against the stub forum server. openForum opens the
 * forum module and waits for the browse fragment and its child list. Navigation inside it runs on
 * browse's child back stack, which tapRow and back wait on. Signing in goes straight through the
 * forum manager, while other screens are built with Robolectric.buildActivity from the intents the
 * app starts and get their results back through receiveResult. Touch helpers dispatch MotionEvents
 * and run the main looper so scrolling and paging happen as on a device. Each test that stops the
 * server starts it again before it ends.
 */
package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.john.demathew.kikuyu.mugithi.songs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.core.common.BackgroundTask;
import app.core.data.forum.ForumData;
import app.core.model.forum.Conversation;
import app.data.model.Forum;
import app.data.model.ForumTopicItem;
import app.feed.list.FeedListTestBase;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

/**
 * The forum module from the app's start, against the stub forum server.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest extends FeedListTestBase {
    /**
     * Module id of the forum, used to open the module, in intent extras and in every forumManager
     * call.
     */
    private static final long FORUM = 7;
    /**
     * Set by openForum; browseList, back and tapRow all go through its child fragment manager.
     */
    private ForumBrowseFragment browse;

    private void openForum() {
        start();
        // The forum module replaces the start list as the content fragment; the test waits for
        // that swap, then for the child list to hold more than five rows so row 5 can be tapped.
        activity.openModule("Forum", FORUM, "module-forum", true, true);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") instanceof ForumBrowseFragment);
        browse = (ForumBrowseFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        waitFor(() -> browseList() != null && browseList().rows.size() > 5);
    }

    private ForumBrowseListFragment browseList() {
        // The browse list lives in browse's child fragment manager under the tag
        // "ForumBrowseFragment"; the result is null until browse has added it.
        return (ForumBrowseListFragment) browse.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
    }

    /**
     * Signs in through the forum manager without the sign-in screen: the forum is fetched, the
     * login made, then the user loaded; any failure is thrown to the test.
     */
    private void signIn(String name, String password) throws Exception {
        app.forumManager.getForum(FORUM);
        app.forumManager.login(name, password);
        app.forumManager.loadUser(FORUM);
    }

    private void back() {
        // The depth is read before pressing back and the wait is for exactly one fewer entry, so
        // call this only when browse's child back stack has an entry to pop; otherwise the wait
        // times out.
        int depth = browse.getChildFragmentManager().getBackStackEntryCount();
        activity.onBackPressed();
        waitFor(() -> browse.getChildFragmentManager().getBackStackEntryCount() == depth - 1);
    }

    /** Taps a row of the browse list and waits for what it opened. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T tapRow(int row) {
        // The row's position doubles as its id. The opened screen, a topic list or the account
        // fragment, is found under the "ForumTopicFragment" tag and returned through an unchecked
        // cast, so the caller's type must match what the row opens.
        int depth = browse.getChildFragmentManager().getBackStackEntryCount();
        browseList().list.performItemClick(null, row, row);
        waitFor(() -> browse.getChildFragmentManager().getBackStackEntryCount() == depth + 1);
        return (T) browse.getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
    }

    private static ForumTopicFragment loaded(ForumTopicFragment topics) {
        // A task that finished earlier satisfies this at once, so a caller that starts a new load
        // must set loadTask before calling it.
        waitFor(() -> topics.loadTask != null && topics.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        return topics;
    }

    private static List<String> titles(ForumTopicFragment topics) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < topics.adapter.getCount(); i++) {
            ForumTopicItem item = topics.adapter.getItem(i);
            // Forum rows are listed as "forum " plus their name, topic rows by their title.
            titles.add(item.type == ForumTopicItem.ItemType.Forum ? "forum " + item.forumName : item.title);
        }
        return titles;
    }

    private static List<String> rows(CardViewNative card) {
        List<String> rows = new ArrayList<>();
        // Relies on the card layout: the card's first child is a group whose second child is the
        // LinearListView of rows, each with a row_label text.
        LinearListView list = (LinearListView) ((ViewGroup) card.getChildAt(0)).getChildAt(1);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        }
        return rows;
    }

    private static void tapCardRow(CardViewNative card, int row) {
        ((LinearListView) ((ViewGroup) card.getChildAt(0)).getChildAt(1)).getChildAt(row).performClick();
    }

    /** Long-presses the list's row at the position and picks the item: returns the menu. */
    private static android.app.AlertDialog longPressAndPick(ForumTopicFragment topics, int position, String label) {
        // The child index is the list position minus the first visible position, so the row must
        // be on screen when it is pressed.
        topics.listView.showContextMenuForChild(topics.listView.getChildAt(position - topics.listView.getFirstVisiblePosition()));
        // The context menu shows as a framework android.app.AlertDialog, not the androidx one used
        // elsewhere.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Every entry whose text equals the label is clicked; a label that matches nothing
            // clicks nothing.
            if (items.getAdapter().getItem(i).toString().equals(label)) items.performItemClick(null, i, i);
        }
        return menu;
    }

    /** Long-presses the list's row at the position and picks Share: returns the menu's title and the shared text. */
    private List<String> longPressAndShare(Activity host, ForumTopicFragment topics, int position) {
        android.app.AlertDialog menu = longPressAndPick(topics, position, "Share");
        // Share starts a chooser; the shared intent sits inside it as EXTRA_INTENT, and its
        // subject is paired with the menu's title.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        return List.of(String.valueOf(shadowOf(menu).getTitle()), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The rows of a forum screen's list, "first line: second line", the first line up to its two spaces. */
    private static List<String> lines(Activity screen) {
        List<String> lines = new ArrayList<>();
        ListView list = screen.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh with a null convertView, and only the text of text1
            // before its first double space is kept: "a  b" gives "a".
            View row = list.getAdapter().getView(i, null, list);
            lines.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString().split("  ")[0] + ": "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return lines;
    }

    @Test
    public void browseListOpensAForumAndBackPopsItFirst() {
        openForum();
        // The browse list has ten rows, and row 5 opens the forum with id f1.
        assertEquals(10, browseList().rows.size());
        ForumTopicFragment topics = loaded(tapRow(5));
        assertEquals("f1", topics.forumId);
        // The first back pops only the child stack and browse stays; the second reaches the
        // activity and removes browse.
        back();
        assertEquals(0, browse.getChildFragmentManager().getBackStackEntryCount());
        assertTrue(browse.isAdded());
        activity.onBackPressed();
        waitFor(() -> !browse.isAdded());
    }

    @Test
    public void browseMergesAnnouncementsAndStickiesAheadAndPagesToTheEnd() {
        openForum();
        ForumTopicFragment topics = loaded(tapRow(5));
        List<String> first = titles(topics);
        // The first page holds 23 rows, with the announcement first and the sticky second.
        assertEquals(23, first.size());
        assertEquals(List.of("Forum moving to a new home", "Song request thread", "Read first: how to post songs"), first.subList(0, 3));
        assertTrue(topics.adapter.getItem(0).isAnnouncement);
        assertTrue(topics.adapter.getItem(1).isSticky);
        assertTrue(topics.hasMore);

        for (int page = 1; page <= 2; page++) {
            int count = topics.adapter.getCount();
            // Each round starts a new LoadTopicsTask by hand and waits for it; the count must grow
            // each time and reach 58 after the third page, when hasMore turns false and the
            // loading footer is gone.
            topics.loadTask = topics.new LoadTopicsTask();
            topics.loadTask.execute();
            loaded(topics);
            assertTrue(topics.adapter.getCount() > count);
        }
        assertEquals(58, topics.adapter.getCount());
        assertFalse(topics.hasMore);
        assertEquals(0, topics.listView.getFooterViewsCount());

        // the refresh item starts again from the first page, and the later pages follow it;
        // pulling down with the server gone shows the error
        topics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // Refresh brings the list back to the first page's 23 rows, so waiting for 23 tells the
        // refreshed list from the 58-row one; dragging to the end then loads the later pages
        // again.
        waitFor(() -> topics.loadTask.getStatus() == BackgroundTask.Status.FINISHED && topics.adapter.getCount() == 23);
        dragToTheEnd(topics.listView);
        assertEquals(58, topics.adapter.getCount());
        // The list is moved to the top and the looper run for 50 ms before onRefresh, which again
        // must bring the list back to 23 rows.
        topics.listView.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        topics.onRefresh();
        waitFor(() -> topics.loadTask.getStatus() == BackgroundTask.Status.FINISHED && topics.adapter.getCount() == 23);
        // With the server stopped a refresh fails: a toast shows the standard error message and
        // the empty view is visible; the server is started again before the test ends.
        server.stop();
        topics.onRefresh();
        waitFor(() -> topics.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, topics.emptyView.getVisibility());
        server.start();
    }

    @Test
    public void sectionListsForAGuestAndAMember() throws Exception {
        openForum();
        // Row 0 lists 20 topics for a guest; row 1 is empty for a guest and shows its empty view.
        assertEquals(20, titles(loaded(tapRow(0))).size());
        back();
        ForumTopicFragment unread = loaded(tapRow(1));
        assertEquals(View.VISIBLE, unread.emptyView.getVisibility());
        back();

        // Row 2 is empty for a guest; once signed in, it holds one subscribed forum followed by
        // two topics.
        assertEquals(List.of(), titles(loaded(tapRow(2))));
        back();
        signIn("wanjiru", "mugithi123");
        ForumTopicFragment subscribed = loaded(tapRow(2));
        assertEquals(List.of("forum Events", "Lyrics of Mwendwa wakwa (2)", "Mugithi night in Nakuru"), titles(subscribed));
        back();
        // Row 3 lists 20 topics for the signed-in member and carries that member's name.
        ForumTopicFragment participated = loaded(tapRow(3));
        assertEquals("wanjiru", participated.userName);
        assertEquals(20, participated.adapter.getCount());
    }

    @Test
    public void profileListsStartedAndRepliedTopics() throws Exception {
        openForum();
        // The profile screen is started directly with module id, user name and user id extras, and
        // its two topic fragments are found by their frame ids.
        Intent intent = new Intent(app, ForumProfileActivity.class).putExtra("ARG_MODULE_ID", FORUM)
                .putExtra("ARG_USER_NAME", "kamau").putExtra("ARG_USER_ID", "2");
        ForumProfileActivity profile = Robolectric.buildActivity(ForumProfileActivity.class, intent).setup().get();
        ForumTopicFragment started = loaded((ForumTopicFragment) profile.getSupportFragmentManager().findFragmentById(R.id.profile_started_frame));
        ForumTopicFragment replied = loaded((ForumTopicFragment) profile.getSupportFragmentManager().findFragmentById(R.id.profile_replied_frame));
        // The started list has 21 rows and no further page; the replied list has 10, and its frame
        // is hidden while the first tab is selected.
        assertEquals(21, started.adapter.getCount());
        assertEquals(10, replied.adapter.getCount());
        assertFalse(started.hasMore);
        assertEquals(View.GONE, profile.findViewById(R.id.profile_replied_frame).getVisibility());

        // the Replied tab shows its list alone, and the context menu acts on its rows
        profile.tabs.getTabAt(1).select();
        assertEquals(View.GONE, profile.findViewById(R.id.profile_started_frame).getVisibility());
        // Selecting the second tab hides the started frame and clears that fragment's user-visible
        // hint; waiting for laid-out rows gives the long press a child view to find.
        assertFalse(started.getUserVisibleHint());
        waitFor(() -> replied.listView.getChildCount() > 0);
        String title = replied.adapter.getItem(0).title;
        // Both the menu title and the shared subject equal the pressed row's title.
        assertEquals(List.of(title, title), longPressAndShare(profile, replied, 0));
    }

    @Test
    public void topicContextMenuActsOnTheLongPressedRow() {
        openForum();
        ForumTopicFragment topics = loaded(tapRow(5));
        // list position 2 is adapter row 1, below the spacer header
        assertEquals(List.of("Song request thread", "Song request thread"), longPressAndShare(activity, topics, 2));
    }

    /** Drags a finger along the middle of the window, 50 pixels a step. */
    private void drag(int fromY, int toY) {
        // One down time spans the whole gesture; each move goes 50 pixels towards toY at x 160,
        // with 20 ms of looper time between moves. The loop stops one step past toY, so the
        // distance must be a multiple of 50: 380 to 80 moves through 330, 280 and so on down to
        // 80.
        long time = SystemClock.uptimeMillis();
        int step = Integer.signum(toY - fromY) * 50;
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 160, fromY, 0));
        for (int y = fromY + step; y != toY + step; y += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 160, y, 0));
        }
        // the finger rests before it lifts, so the list does not fling
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 160, toY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 160, toY, 0));
    }

    /** Drags a finger up the middle of the window until the list is at its end; returns its last row's bottom. */
    private int dragToTheEnd(ListView list) {
        // At most 40 drags, while the list can still scroll down or shows its loading footer;
        // after each drag it waits until more rows can scroll or the footer is gone.
        for (int drag = 0; drag < 40 && (list.canScrollVertically(1) || list.getFooterViewsCount() > 0); drag++) {
            drag(380, 80);
            waitFor(() -> list.canScrollVertically(1) || list.getFooterViewsCount() == 0);
        }
        // The returned value is the bottom edge of the last laid-out child, in window coordinates.
        int[] at = new int[2];
        View last = list.getChildAt(list.getChildCount() - 1);
        last.getLocationInWindow(at);
        return at[1] + last.getHeight();
    }

    @Test
    public void forumListsScrolledToTheEndShowTheirLastRowAndButtonAboveTheBottomBar() {
        openForum();
        ForumTopicFragment topics = loaded(tapRow(5));
        int[] bar = new int[2];
        // The top of the bottom bar, in window coordinates, is the line the list's end and the
        // floating button must stay above.
        activity.findViewById(R.id.bottom_nav).getLocationInWindow(bar);
        assertTrue(dragToTheEnd(topics.listView) <= bar[1]);
        assertEquals(58, topics.adapter.getCount());
        int[] button = new int[2];
        View floatingButton = topics.getView().findViewById(R.id.float_action_button);
        floatingButton.getLocationInWindow(button);
        assertTrue(button[1] + floatingButton.getHeight() <= bar[1]);
        back();
        // the browse list starts under a shown toolbar, as at the start
        activity.showActionBar();
        assertTrue(dragToTheEnd(browseList().list) <= bar[1]);
    }

    /** Taps the middle of the view with a finger. */
    private static void tap(Activity host, View view) {
        // Down and up land at the view's centre; 50 ms of looper time pass between them and 500 ms
        // after, so the click and anything it posts have run.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long time = SystemClock.uptimeMillis();
        host.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        host.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Shows the list's last row and its footer, which starts the next page. */
    private static void scrollToTheEnd(ListView list) {
        // Starts from the top, then selects the position before the last; the last position is the
        // footer, so both come on screen.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        list.setSelection(list.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void aLaterPageThatFailsKeepsTheListAndItsFooterTriesAgain() {
        openForum();
        ForumTopicFragment topics = loaded(tapRow(5));
        // Stopping the server before dragging makes the second page fail: a toast appears, and the
        // list stays visible with its 23 rows.
        server.stop();
        for (int drag = 0; drag < 20 && topics.listView.canScrollVertically(1); drag++) drag(380, 80);
        waitFor(() -> ShadowToast.shownToastCount() >= 1 && topics.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        assertEquals(View.VISIBLE, topics.listView.getVisibility());
        assertEquals(23, topics.adapter.getCount());
        // a tap on the loading row opens nothing
        tap(activity, topics.listView.getChildAt(topics.listView.getChildCount() - 1));
        server.start();
        // After the restart a downward drag moves the list back before it is dragged to the end
        // again, where the footer loads the remaining pages up to 58.
        drag(150, 400);
        dragToTheEnd(topics.listView);
        assertEquals(58, topics.adapter.getCount());
    }

    @Test
    public void subscribeFlipsAtOnceThenOnTheServerAndShareSendsTheUrl() throws Exception {
        signIn("wanjiru", "mugithi123");
        openForum();
        ForumTopicFragment topics = loaded(tapRow(5));
        int index = titles(topics).indexOf("Lyrics of Ngoma cia mucii (7)");
        // List positions count the header rows, so the adapter index is offset by headerCount;
        // selecting that position makes the row the first child, whose subscribe icon is kept.
        int position = index + topics.headerCount;
        topics.listView.setSelection(position);
        waitFor(() -> topics.listView.getFirstVisiblePosition() == position);
        View icon = topics.listView.getChildAt(0).findViewById(R.id.subscribe_icon);
        // The first pick subscribes and the second unsubscribes; the icon must change before the
        // server answers.
        for (boolean subscribed : new boolean[] {true, false}) {
            longPressAndPick(topics, position, "Subscribe / unsubscribe");
            // the pressed row's icon flips at once, then the server follows
            assertEquals(subscribed ? View.VISIBLE : View.GONE, icon.getVisibility());
            waitFor(() -> {
                // Each poll clears the cached subscriptions before asking and again afterwards,
                // and a failed request counts as not yet: three subscribed items after
                // subscribing, two after unsubscribing.
                try {
                    app.forumManager.clearSubscribedTopics(FORUM);
                    return app.forumManager.getSubscribedTopics(FORUM, 0, 20).size() == (subscribed ? 3 : 2);
                } catch (Exception ex) {
                    return false;
                } finally {
                    app.forumManager.clearSubscribedTopics(FORUM);
                }
            });
        }
        // a request that fails turns the icon back
        server.stop();
        // With the server stopped the icon still flips to visible at once; after the failure toast
        // it must be gone again, read anew from the list's first child.
        longPressAndPick(topics, position, "Subscribe / unsubscribe");
        assertEquals(View.VISIBLE, icon.getVisibility());
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(View.GONE, topics.listView.getChildAt(0).findViewById(R.id.subscribe_icon).getVisibility());
        server.start();

        // shareTopic takes the adapter index; the text is the title, a blank line, then the
        // topic's link with its forum id.
        topics.shareTopic(index);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Lyrics of Ngoma cia mucii (7)\n\nhttp://localhost:8765/topic/t7-lyrics-of-ngoma-cia-mucii-7?forum=f1",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappingATopicStoresItAndOpensIt() {
        openForum();
        ForumTopicFragment topics = loaded(tapRow(5));
        // Opening adapter row 3 stores that same item as the selected item and starts a VIEW
        // intent whose link begins with the topic path and its id.
        topics.openTopicFromTap(3);
        assertSame(topics.adapter.getItem(3), app.forumState.selectedItem);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith("http://localhost:8765/topic/" + topics.adapter.getItem(3).topicId));
    }

    @Test
    public void newTopicSendsAGuestToSignInAndReloadsOnResult() throws Exception {
        openForum();
        ForumTopicFragment topics = loaded(tapRow(5));
        // A guest's tap on the floating button starts the sign-in screen from the application
        // context.
        topics.floatingButton.performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        signIn("kamau", "guitar456");
        // Once signed in, the button starts the new-topic screen for a result, carrying forum id
        // f1.
        topics.floatingButton.performClick();
        Intent newTopic = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("f1", newTopic.getStringExtra("ARG_FORUM_ID"));
        ForumNewTopicActivity post = Robolectric.buildActivity(ForumNewTopicActivity.class, newTopic).setup().get();
        post.subject.setText("Chords of Wendo wa ma");
        // A subject alone is refused with a toast and the screen stays open; with a message it
        // finishes, and its result is handed back to the activity.
        post.findViewById(R.id.send).performClick();
        waitFor(() -> "A topic needs a subject and a message".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        post.message.setText("Who has them?");
        post.findViewById(R.id.send).performClick();
        waitFor(post::isFinishing);
        shadowOf(activity).receiveResult(newTopic, shadowOf(post).getResultCode(), null);
        // Handing back the result reloads the list, and the new topic sits at index 3, after the
        // three rows that lead the first page.
        loaded(topics);
        assertEquals("Chords of Wendo wa ma", titles(topics).get(3));
    }

    @Test
    public void accountRowsFollowSignInAndFlags() throws Exception {
        openForum();
        // Row 4 opens the account fragment; for a guest its account card offers Sign in and Sign
        // up, and its forum card People and Statistics.
        ForumAccountFragment account = tapRow(4);
        waitFor(() -> account.loadTask.getStatus() == BackgroundTask.Status.FINISHED && account.accountCard.getCard() != null);
        assertEquals(List.of("Sign in", "Sign up"), rows(account.accountCard));
        assertEquals(List.of("People", "Statistics"), rows(account.forumCard));
        back();

        // stored credentials sign in when the account loads
        ForumData forum = app.forumManager.getForum(FORUM);
        // Credentials stored in preferences sign the member in when the account fragment loads,
        // which gives four account rows.
        app.preferences.setUserName(forum, "wanjiru");
        app.preferences.setPassword(forum, "mugithi123");
        ForumAccountFragment signedIn = tapRow(4);
        waitFor(() -> signedIn.loadTask.getStatus() == BackgroundTask.Status.FINISHED && signedIn.accountCard.getCard() != null);
        assertEquals(List.of("Messages", "Conversations", "Profile", "Sign out"), rows(signedIn.accountCard));

        LinearListView list = (LinearListView) ((ViewGroup) signedIn.accountCard.getChildAt(0)).getChildAt(1);
        // The third row opens the profile with the stored user name and this module's id.
        list.getChildAt(2).performClick();
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals("wanjiru", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals(FORUM, profile.getLongExtra("ARG_MODULE_ID", 0));

        // The fourth row asks before signing out; confirming clears the stored name, logs the
        // manager out, clears the forum's signed-in flag and brings back the guest rows.
        list.getChildAt(3).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> app.preferences.getUserName(forum) == null);
        waitFor(() -> !app.forumManager.isLoggedIn());
        assertFalse(forum.isSignedIn());
        waitFor(() -> rows(signedIn.accountCard).equals(List.of("Sign in", "Sign up")));
    }

    @Test
    public void signUpSignsTheNewMemberIn() {
        openForum();
        ForumAccountFragment account = tapRow(4);
        waitFor(() -> account.accountCard.getCard() != null);
        // The second account row starts the sign-up screen for a result.
        tapCardRow(account.accountCard, 1);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumSignUpActivity signUp = Robolectric.buildActivity(ForumSignUpActivity.class, intent).setup().get();
        signUp.userName.setText("kamau");
        signUp.email.setText("njeri@example.com");
        signUp.password.setText("nyimbo789");
        signUp.findViewById(R.id.sign_in).performClick();
        // A name already taken is refused with a toast; a new one finishes with result code 1,
        // stores the name in preferences and sets it as the forum's user.
        waitFor(() -> "The user name kamau is taken".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        signUp.userName.setText("njeri");
        signUp.findViewById(R.id.sign_in).performClick();
        waitFor(signUp::isFinishing);
        assertEquals(1, shadowOf(signUp).getResultCode());
        assertEquals("njeri", app.preferences.getUserName(app.forumManager.getForum(FORUM)));
        assertEquals("njeri", app.forumManager.getForum(FORUM).user.userName);
        // Handing the result back reloads the account card to its signed-in rows.
        shadowOf(activity).receiveResult(intent, 1, null);
        waitFor(() -> rows(account.accountCard).contains("Sign out"));
    }

    @Test
    public void inboxPeopleAndStatisticsFromTheCards() throws Exception {
        signIn("wanjiru", "mugithi123");
        openForum();
        ForumAccountFragment account = tapRow(4);
        waitFor(() -> account.accountCard.getCard() != null && rows(account.accountCard).size() == 4);
        // The first account row starts the inbox, built from the started intent; each line joins
        // the first text before its double space with the second text.
        tapCardRow(account.accountCard, 0);
        ForumMessageActivity inbox = Robolectric.buildActivity(ForumMessageActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> inbox.findViewById(R.id.list) != null);
        assertEquals(List.of("kamau: Song request", "kamau: Choir practice"), lines(inbox));

        LinearListView links = (LinearListView) ((ViewGroup) account.forumCard.getChildAt(0)).getChildAt(1);
        // The forum card's first row opens the member list with each member's online state, and
        // the second opens the statistics screen, whose title is polled until its figures arrive.
        links.getChildAt(0).performClick();
        ForumPeopleActivity people = Robolectric.buildActivity(ForumPeopleActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> people.findViewById(R.id.list) != null);
        assertEquals(List.of("wanjiru: Online", "kamau: Offline"), lines(people));

        links.getChildAt(1).performClick();
        ForumStatisticsActivity statistics = Robolectric.buildActivity(ForumStatisticsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView figures = statistics.findViewById(R.id.title);
        waitFor(() -> figures.getText().toString().startsWith("Topics"));
        assertEquals("Topics: 64\nPosts: 96\nMembers: 2\nMembers online: 1", figures.getText().toString());
    }

    @Test
    public void conversationsArePagedOpenedAndReloaded() throws Exception {
        signIn("wanjiru", "mugithi123");
        Intent intent = new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", FORUM);
        ForumConversationActivity host = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        // The conversation box is the host's first fragment; it lists three conversations, and the
        // first row shows author, title and a non-empty time.
        ConversationBoxFragment box = (ConversationBoxFragment) host.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> box.adapter != null && box.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        assertEquals(3, box.adapter.getCount());
        View row = box.adapter.getView(0, null, box.listView);
        assertEquals("kamau", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());
        assertEquals("About the Nakuru show", ((TextView) row.findViewById(R.id.conversationtitle)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.conversationtime)).getText().length() > 0);

        // Position 1 opens adapter item 0, which becomes the current conversation, and the message
        // screen is started with its title.
        box.openConversation(1);
        assertSame(box.adapter.getItem(0), app.forumState.currentConversation);
        Intent message = shadowOf(host).getNextStartedActivity();
        assertEquals("About the Nakuru show", message.getStringExtra("ARG_TITLE"));
        ForumMessageActivity messages = Robolectric.buildActivity(ForumMessageActivity.class, message).setup().get();
        waitFor(() -> messages.findViewById(R.id.list) != null);
        assertEquals(List.of("kamau: Are you going to the Nakuru show?", "wanjiru: Yes, with my sister.", "kamau: See you there!"), lines(messages));

        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        Intent newConversation = shadowOf(host).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity send = Robolectric.buildActivity(ForumNewConversationActivity.class, newConversation).setup().get();
        // An unknown recipient is refused with a toast; a known one sends and finishes, and the
        // result handed back reloads the box to four rows with the new conversation first.
        send.recipient.setText("njoroge");
        send.subject.setText("Choir practice");
        send.message.setText("Are you coming on Sunday?");
        send.findViewById(R.id.send).performClick();
        waitFor(() -> "No member is called njoroge".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        send.recipient.setText("kamau");
        send.findViewById(R.id.send).performClick();
        waitFor(send::isFinishing);
        shadowOf(host).receiveResult(newConversation, shadowOf(send).getResultCode(), null);
        waitFor(() -> box.loadTask.getStatus() == BackgroundTask.Status.FINISHED && box.adapter.getCount() == 4);
        assertEquals("Choir practice", ((Conversation) box.adapter.getItem(0)).title);

        // Signed out, the new-conversation item starts the sign-in screen instead.
        app.forumManager.signOut(FORUM);
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void conversationPagesOutlastAFailedPageAndPageAgainAfterARefresh() throws Exception {
        signIn("wanjiru", "mugithi123");
        // Twenty more conversations on top of the three make 23, and the first page holds 20 of
        // them.
        for (int i = 0; i < 20; i++) app.forumManager.newConversation(FORUM, "kamau", "Song " + i, "Do you know song " + i + "?");
        Intent intent = new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", FORUM);
        ForumConversationActivity host = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        ConversationBoxFragment box = (ConversationBoxFragment) host.getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> box.adapter != null && box.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        assertEquals(20, box.adapter.getCount());

        // the session ends on the server: the next page fails, and the first stays listed
        app.forumManager.signOut(FORUM);
        // After sign-out the next page fails with a toast; the list stays, and a tap on its last
        // child, the footer, starts no activity.
        scrollToTheEnd(box.listView);
        waitFor(() -> "Sign in to see your conversations".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, box.listView.getVisibility());
        tap(host, box.listView.getChildAt(box.listView.getChildCount() - 1));
        assertEquals(null, shadowOf(host).getNextStartedActivity());

        signIn("wanjiru", "mugithi123");
        // Two rounds check that paging still works after a refresh: reaching the end loads the
        // last 3 rows (23), and refresh goes back to the first 20.
        for (int round = 0; round < 2; round++) {
            scrollToTheEnd(box.listView);
            waitFor(() -> box.adapter.getCount() == 23);
            box.listView.setSelection(0);
            box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
            waitFor(() -> box.loadTask.getStatus() == BackgroundTask.Status.FINISHED && box.adapter.getCount() == 20);
        }
    }

    @Test
    public void searchBoxOpensTheSearchScreen() throws Exception {
        signIn("kamau", "guitar456");
        openForum();
        ForumTopicFragment topics = loaded(tapRow(0));
        // Submitting a query starts the search screen with it, and that screen's topic fragment
        // lists 12 matches.
        topics.onQueryTextSubmit("chords");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("chords", intent.getStringExtra("ARG_SEARCH_QUERY"));
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        ForumTopicFragment found = loaded((ForumTopicFragment) search.getSupportFragmentManager().findFragmentById(R.id.forum_screen_frame));
        assertEquals(12, found.adapter.getCount());
    }

    @Test
    public void subscribedForumRowsOpenTopicsOrSubForumsAndBackReturns() throws Exception {
        signIn("wanjiru", "mugithi123");
        openForum();
        ForumTopicFragment subscribed = loaded(tapRow(2));
        // Events has no sub-forums: its topics
        subscribed.listView.performItemClick(null, 1, 0);
        // The tap pushes a second entry on browse's child stack; two backs return to the root
        // list.
        waitFor(() -> browse.getChildFragmentManager().getBackStackEntryCount() == 2);
        ForumTopicFragment events = loaded((ForumTopicFragment) browse.getChildFragmentManager().findFragmentByTag("ForumTopicFragment"));
        assertEquals(List.of("Mugithi night in Nakuru", "Live show in Thika"), titles(events));
        back();
        back();
        assertTrue(browse.isAdded());

        // Gospel has one: a browse list of it, and Back comes back to Subscribed, then the root
        app.forumManager.signOut(FORUM);
        signIn("kamau", "guitar456");
        ForumTopicFragment kamaus = loaded(tapRow(2));
        // For this member the first subscribed forum has a sub-forum, so a nested browse fragment
        // opens whose own child list shows one row.
        kamaus.listView.performItemClick(null, 1, 0);
        waitFor(() -> browse.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") instanceof ForumBrowseFragment);
        ForumBrowseFragment gospel = (ForumBrowseFragment) browse.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
        waitFor(() -> gospel.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") != null);
        ForumBrowseListFragment sub = (ForumBrowseListFragment) gospel.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
        waitFor(() -> sub.rows.size() == 1);
        assertEquals("Choirs", ((Forum) sub.rows.get(0)).name);
        // The first back leaves the nested browse and shows the subscribed list again; the second
        // returns to the root.
        back();
        assertTrue(browse.getChildFragmentManager().findFragmentByTag("ForumTopicFragment").isVisible());
        back();
        assertTrue(browse.isAdded());
    }

    @Test
    public void rowSeparatorsAndMenus() throws Exception {
        openForum();
        ForumTopicFragment topics = loaded(tapRow(5));
        // replies, views and time: both separators; views and time only: the second one
        View t4 = topics.adapter.getView(titles(topics).indexOf("Translation of Mwendwa wakwa (4)"), null, topics.listView);
        assertEquals(View.VISIBLE, t4.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.VISIBLE, t4.findViewById(R.id.breaker2).getVisibility());
        View t5 = topics.adapter.getView(titles(topics).indexOf("Who first sang Ngoma cia mucii (5)"), null, topics.listView);
        // This row has no reply count, so only the second separator shows, and its close view is
        // visible.
        assertEquals(View.GONE, t5.findViewById(R.id.reply_num).getVisibility());
        assertEquals(View.GONE, t5.findViewById(R.id.breaker).getVisibility());
        assertEquals(View.VISIBLE, t5.findViewById(R.id.breaker2).getVisibility());
        assertEquals(View.VISIBLE, t5.findViewById(R.id.close).getVisibility());

        // a guest sees no search; new topic and the button only in Browse mode
        Menu menu = new PopupMenu(activity, topics.getView()).getMenu();
        // onCreateOptionsMenu fills a bare PopupMenu menu with a new inflater, so visibility comes
        // only from the fragment.
        topics.onCreateOptionsMenu(menu, new MenuInflater(activity));
        assertFalse(menu.findItem(R.id.menu_search).isVisible());
        assertTrue(menu.findItem(R.id.menu_new_thread).isVisible());
        assertFalse(menu.findItem(R.id.menu_toggle_subscribe).isVisible());
        assertFalse(topics.floatingButton.isHidden());
        back();
        // Row 0's list hides the new-thread item and the floating button.
        ForumTopicFragment timeline = loaded(tapRow(0));
        menu = new PopupMenu(activity, timeline.getView()).getMenu();
        timeline.onCreateOptionsMenu(menu, new MenuInflater(activity));
        assertFalse(menu.findItem(R.id.menu_new_thread).isVisible());
        assertTrue(timeline.floatingButton.isHidden());
    }

    @Test
    public void signInFromTheCardStoresTheCredentialsAndReloadsTheCard() {
        openForum();
        ForumAccountFragment account = tapRow(4);
        waitFor(() -> account.accountCard.getCard() != null);
        tapCardRow(account.accountCard, 0);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        signIn.userName.setText("kamau");
        signIn.password.setText("wrong");
        // A wrong password keeps the sign-in screen open and shows a toast.
        signIn.findViewById(R.id.sign_in).performClick();
        waitFor(() -> "Wrong user name or password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(signIn.isFinishing());

        signIn.password.setText("guitar456");
        // The right password finishes with result code 1, stores the name and sets the forum
        // user's id; handing the result back reloads the card.
        signIn.findViewById(R.id.sign_in).performClick();
        waitFor(signIn::isFinishing);
        assertEquals(1, shadowOf(signIn).getResultCode());
        ForumData forum = app.forumManager.getForum(FORUM);
        assertEquals("kamau", app.preferences.getUserName(forum));
        assertEquals("2", forum.user.userId);
        shadowOf(activity).receiveResult(intent, 1, null);
        waitFor(() -> rows(account.accountCard).contains("Sign out"));
    }
}
