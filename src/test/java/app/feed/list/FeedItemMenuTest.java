/*
 * Exercises the feed list fragment's options menu under Robolectric. Each test starts MainActivity
 * through the base class, then triggers an action by passing a RoboMenuItem to
 * onOptionsItemSelected or by calling the fragment directly, and confirms any dialog that appears.
 * It then polls with waitFor until the adapter's non-null items reach the expected count or order.
 * Counts come from the feeds the stub server serves, which the base class syncs before each test.
 * Menu visibility is read from a PopupMenu that onPrepareOptionsMenu has prepared, and ad-slot
 * placement is read from where insertAdSlots puts null entries.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.data.FeedItem;
import com.john.demathew.kikuyu.mugithi.songs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The list's options menu and the rules behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedItemMenuTest extends FeedListTestBase {

    /**
     * Clicks the confirm_button view of the newest dialog, the kind the delete and unsubscribe
     * actions raise; its button is found by view id rather than through AlertDialog.getButton, so
     * call it only after the action that opens such a dialog.
     */
    private void confirmSweetAlert() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
    }

    /**
     * Triggers the snackbar action through the activity's view tree; a snackbar must be showing,
     * or findViewById yields null and the click throws.
     */
    private void clickUndo() {
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    @Test
    public void markAllReadAsksFirstThenRemovesTheModulesItems() {
        // With no extras the activity opens its start list, which the layout and unsubscribe tests
        // read back as module 1.
        FeedItemListFragment list = start();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The action only asks first; nothing changes until the positive button is clicked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Marking runs off the main thread, so the test polls until no items remain, then the
        // empty view must be visible.
        waitFor(() -> items(list).isEmpty());
        assertEquals(View.VISIBLE, list.mEmptyView.getVisibility());

        // a feed group's items are those of its feeds
        FeedItemListFragment group = start("DisplayType", "FeedGroup", "ModuleId", 5L);
        group.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> items(group).isEmpty());
    }

    @Test
    public void deleteAllReadWithUndo() {
        // Module 2 holds 15 items here, the count the undo brings back.
        FeedItemListFragment list = start("DisplayType", "Feed", "ModuleId", 2L);
        List<FeedItem> items = items(list);
        app.dataStore.setRead(items.get(0), true);
        app.dataStore.setRead(items.get(1), true);
        // The second read item is also starred, so it survives the delete: 15 items, 2 read, 1 of
        // those starred, leaves 14.
        app.dataStore.setStarred(items.get(1).getFeedItemId(), true);
        // Reloading and settling first makes the adapter hold the new read and starred states
        // before the menu acts.
        list.refreshItems();
        settle();

        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_deleteallread));
        confirmSweetAlert();
        waitFor(() -> items(list).size() == 14);
        // The snackbar's undo puts the deleted item back, returning the list to 15.
        clickUndo();
        waitFor(() -> items(list).size() == 15);
    }

    @Test
    public void deleteAllKeepsStarredAndUndoes() {
        FeedItemListFragment list = start("DisplayType", "Feed", "ModuleId", 2L);
        // Starring one of the 15 items before deleting all leaves exactly that one: 15 − 14 = 1.
        app.dataStore.setStarred(items(list).get(3).getFeedItemId(), true);
        // Called directly rather than through a menu item; it still raises the confirm dialog.
        list.confirmDeleteAll(false);
        confirmSweetAlert();
        waitFor(() -> items(list).size() == 1);
        clickUndo();
        waitFor(() -> items(list).size() == 15);
    }

    @Test
    public void hideAndShowRead() {
        // Module 3 starts with 12 items; marking one read and hiding read leaves 11, and showing
        // read returns 12.
        FeedItemListFragment list = start("DisplayType", "Feed", "ModuleId", 3L);
        app.dataStore.setRead(items(list).get(0), true);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hide_read));
        waitFor(() -> items(list).size() == 11);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_read));
        waitFor(() -> items(list).size() == 12);
    }

    @Test
    public void sortDialogReordersTheList() {
        FeedItemListFragment list = start("DisplayType", "Feed", "ModuleId", 3L);
        assertEquals("Song news 1: new album out", items(list).get(0).getTitle());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sortby));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the second choice of the sort dialog must bring the twelfth news item to the
        // top.
        dialog.getListView().performItemClick(null, 1, 1);
        // The condition checks mAdapter and emptiness first so get(0) is never called on a missing
        // or empty list while the reload runs.
        waitFor(() -> list.mAdapter != null && !items(list).isEmpty() && items(list).get(0).getTitle().equals("Song news 12: new album out"));
    }

    @Test
    public void layoutDialogRelaysTheList() {
        FeedItemListFragment list = start();
        // The count is taken before the switch so the relayout can be shown to keep the same
        // items.
        int shown = items(list).size();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_layout));
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The third choice (index 2) stores GRID on module 1 and swaps in a GridLayoutManager with
        // 3 spans.
        dialog.getListView().performItemClick(null, 2, 2);
        settle();
        assertEquals("GRID", app.dataStore.getModule(1).getLayout());
        assertEquals(3, ((GridLayoutManager) list.mRecyclerView.getLayoutManager()).getSpanCount());
        // the same items, laid out again
        assertEquals(shown, items(list).size());
    }

    @Test
    public void unsubscribeClearsTheModuleAndGoesBack() {
        start();
        // Opens module 2 in place of the start list, so unsubscribing has a module to leave.
        activity.openModule("Feed", 2, "module-gospel", true, true);
        FeedItemListFragment gospel = settle();
        gospel.onOptionsItemSelected(new RoboMenuItem(R.id.menu_unsubscribe));
        confirmSweetAlert();
        // Unsubscribing replaces the content fragment; once it differs from the module 2 list, the
        // new one must settle as module 1, and the store must return none of module 2's first 100
        // items.
        waitFor(() -> list() != gospel);
        assertEquals(Long.valueOf(1), settle().moduleId);
        assertTrue(app.dataStore.getFeedItemsByModule(2, 100, 0).isEmpty());
    }

    @Test
    public void menuVisibilityRules() {
        // On the start list hide-read is offered, show-read is not, the layout may be switched and
        // unsubscribe is hidden.
        FeedItemListFragment list = start();
        Menu menu = menu(list);
        assertTrue(menu.findItem(R.id.menu_hide_read).isVisible());
        assertFalse(menu.findItem(R.id.menu_show_read).isVisible());
        assertTrue(menu.findItem(R.id.menu_layout).isVisible());
        assertFalse(menu.findItem(R.id.menu_unsubscribe).isVisible());

        // Turning hide-read on and delete off, then preparing a new menu, makes show-read appear
        // and delete-all vanish.
        app.settings.setHideRead(true);
        app.metadata.MetadataSetting.IsAllowDelete = false;
        menu = menu(list);
        assertTrue(menu.findItem(R.id.menu_show_read).isVisible());
        assertFalse(menu.findItem(R.id.menu_delete_all).isVisible());
        // Show-read also depends on IsAllowHideRead, and the layout item on IsAllowSwitchLayout,
        // so clearing both hides them.
        app.metadata.MetadataSetting.IsAllowHideRead = false;
        app.metadata.MetadataSetting.IsAllowSwitchLayout = false;
        menu = menu(list);
        assertFalse(menu.findItem(R.id.menu_show_read).isVisible());
        assertFalse(menu.findItem(R.id.menu_layout).isVisible());

        // A preview list built from a feed link hides every item in the array below.
        FeedItemListFragment preview = start("DisplayType", "Preview", "PreviewLink", "http://localhost:8765/feeds/gospel.atom");
        menu = menu(preview);
        for (int id : new int[]{R.id.menu_search, R.id.menu_mark_all_read, R.id.menu_delete_all, R.id.menu_sortby, R.id.menu_hide_read}) {
            assertFalse(menu.findItem(id).isVisible());
        }
    }

    /**
     * Each call inflates the option menu into a new PopupMenu, so visibility comes only from this
     * onPrepareOptionsMenu call; the fragment's view must exist to anchor the popup.
     */
    private Menu menu(FeedItemListFragment list) {
        PopupMenu popup = new PopupMenu(activity, list.getView());
        popup.getMenuInflater().inflate(R.menu.feeditem_option_menu, popup.getMenu());
        list.onPrepareOptionsMenu(popup.getMenu());
        return popup.getMenu();
    }

    @Test
    public void adSlotPositionsFollowTheLayout() {
        FeedItemListFragment list = start();
        // In LIST layout slots start at 1 and recur every 11 entries; 50 items plus 5 slots make
        // 55 entries, the last slot at 45.
        assertEquals(Arrays.asList(1, 12, 23, 34, 45), slots(list, "LIST"));
        // GRID uses a spacing of 16 from 3 (3, 19, 35, 51); TILE and CARD_MAGAZINE_X2 start at 2
        // with LIST's spacing, and CARD_MAGAZINE matches LIST.
        assertEquals(Arrays.asList(3, 19, 35, 51), slots(list, "GRID"));
        assertEquals(Arrays.asList(2, 13, 24, 35, 46), slots(list, "TILE"));
        assertEquals(Arrays.asList(2, 13, 24, 35, 46), slots(list, "CARD_MAGAZINE_X2"));
        assertEquals(Arrays.asList(1, 12, 23, 34, 45), slots(list, "CARD_MAGAZINE"));

        // a next page continues the spacing from what the adapter holds: 56 entries give 1
        list.module.setLayout("LIST");
        // The adapter is given 56 entries, and insertAdSlots with its third argument true spaces
        // the new page's slots from that count: 1 and 12, still 11 apart.
        list.mAdapter.replaceItems(new ArrayList<>(Collections.nCopies(56, new FeedItem())));
        List<FeedItem> page = new ArrayList<>(Collections.nCopies(20, new FeedItem()));
        list.insertAdSlots(page, false, true);
        assertEquals(Arrays.asList(1, 12), nulls(page));
    }

    /**
     * Sets the layout on the fragment's module, then inserts into 50 blank entries; the list grows
     * as null slots go in, so the returned indices are positions in the grown list.
     */
    private static List<Integer> slots(FeedItemListFragment list, String layout) {
        list.module.setLayout(layout);
        List<FeedItem> rows = new ArrayList<>(Collections.nCopies(50, new FeedItem()));
        list.insertAdSlots(rows, false, false);
        return nulls(rows);
    }

    /**
     * Reports the indices of null entries, the places insertAdSlots filled.
     */
    private static List<Integer> nulls(List<FeedItem> rows) {
        List<Integer> at = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) if (rows.get(i) == null) at.add(i);
        return at;
    }
}
