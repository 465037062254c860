/*
 * Starts a feed item list, acts on one item the way the list's menus and gestures do, and checks
 * the result in the data store, the adapter, the bottom sheet or the download tracker. Checks on
 * stored state wait until they hold and read a fresh copy of the item from the store. Downloads
 * are driven through the player and the tracker, and the network is made to look validated partway
 * through so a queued download can finish.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.google.android.exoplayer2.offline.Download;
import com.john.demathew.kikuyu.mugithi.songs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;
import java.util.List;

import app.config.Constants.DisplayType;

/**
 * What a list does to one item: the context menu, the long-press sheet and downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedItemActionsTest extends FeedListTestBase {

    /**
     * Reloads one item from the data store so checks read what was saved, not the object the list
     * holds.
     */
    private FeedItem stored(FeedItem item) {
        return app.dataStore.getReloadedItems(Arrays.asList(item)).get(0);
    }

    @Test
    public void starReadAndPlayedToggles() {
        FeedItemListFragment list = start();
        FeedItem first = list.getItemAt(1);
        list.toggleStar(1);
        waitFor(() -> stored(first).getIsStar());
        // Two read toggles in a row bring the item back to unread.
        list.toggleRead(1);
        waitFor(() -> stored(first).getIsRead());
        list.toggleRead(1);
        waitFor(() -> !stored(first).getIsRead());

        // played: no duration and no position marks it at 1 and read; again resets it
        list.togglePlayed(1);
        waitFor(() -> Integer.valueOf(1).equals(stored(first).getEnclosureCurrentPosition()));
        assertTrue(stored(first).getIsRead());
        list.togglePlayed(1);
        waitFor(() -> Integer.valueOf(0).equals(stored(first).getEnclosureCurrentPosition()));
        assertFalse(stored(first).getIsRead());
    }

    @Test
    public void playedToggleWithADuration() {
        FeedItemListFragment list = start("DisplayType", "Media", "ModuleId", 4L);
        FeedItem episode = list.getItemAt(1);
        list.togglePlayed(1);
        // With a duration, marking played sets the position to the duration, so a 187-second
        // episode would get position 187, and marks it read; toggling again resets to 0 and
        // unread.
        waitFor(() -> episode.getEnclosureDuration().equals(stored(episode).getEnclosureCurrentPosition()));
        assertTrue(stored(episode).getIsRead());
        list.togglePlayed(1);
        waitFor(() -> Integer.valueOf(0).equals(stored(episode).getEnclosureCurrentPosition()));
        assertFalse(stored(episode).getIsRead());
    }

    @Test
    public void deleteOneItemWithUndo() {
        FeedItemListFragment list = start();
        FeedItem first = list.getItemAt(1);
        // Deleting removes the row from the adapter, flags the item deleted in the store and shows
        // a snackbar with an undo action.
        list.deleteItemAt(1);
        waitFor(() -> !list.mAdapter.getItems().contains(first));
        assertTrue(stored(first).getIsDeleted());

        View undo = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(undo);
        // Undo clears the deleted flag, and the item returns to position 1.
        undo.performClick();
        waitFor(() -> !stored(first).getIsDeleted());
        waitFor(() -> list.getItemAt(1) != null && first.getFeedItemId().equals(list.getItemAt(1).getFeedItemId()));
    }

    @Test
    public void itemSheetListsTheAllowedActionsAndRunsThem() {
        FeedItemListFragment list = start("DisplayType", "FeedGroup", "ModuleId", 5L);
        FeedItem item = list.getItemAt(1);
        // The sheet opens as a dialog, so the latest dialog holds it, and findSheet digs the menu
        // out of its decor view.
        list.showItemMenu(1);
        Dialog sheet = ShadowDialog.getLatestDialog();
        MenuSheetView menu = findSheet(sheet.getWindow().getDecorView());
        // group lists lead to the item's channel; items without media have no download actions
        assertNotNull(menu.findViewById(R.id.feeditem_context_menu_goto_channel));
        assertNull(menu.findViewById(R.id.menu_media_download));
        assertNull(menu.findViewById(R.id.feeditem_context_menu_toggle_played));
        // Delete is offered or not by feed: it is missing exactly when the item's feed id is 3.
        boolean newsFeed = item.getFeed().getFeedId() == 3L;
        assertEquals(newsFeed, menu.findViewById(R.id.feeditem_context_menu_delete) == null);

        // Running an action closes the sheet, and the star is then stored.
        menu.findViewById(R.id.feeditem_context_menu_toggle_star).performClick();
        assertFalse(sheet.isShowing());
        waitFor(() -> stored(item).getIsStar());
    }

    @Test
    public void goToChannelOpensTheItemsModule() {
        start();
        // Switches to the all-items list, which holds items from many modules, before opening one
        // item's module.
        activity.findViewById(R.id.nav_all).performClick();
        FeedItemListFragment all = settle();
        FeedItem item = all.getItemAt(1);
        // The current list is replaced by a Module list for the item's module; list() changing
        // shows that the swap happened.
        all.openModuleOfItem(1);
        waitFor(() -> list() != all);
        FeedItemListFragment module = settle();
        assertEquals(DisplayType.Module, module.displayType);
        assertEquals(Long.valueOf(item.getFeed().getModuleId()), module.moduleId);
    }

    @Test
    public void downloadPauseResumeAndDelete() {
        FeedItemListFragment list = start("DisplayType", "Media", "ModuleId", 4L);
        FeedItem episode = list.getItemAt(1);
        // The tracker keeps download state per media URL.
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        // queued while the network is not validated
        list.downloadItemAt(1);
        waitFor(() -> tracker.getDownload(episode.getMediaUrl()) != null);
        // Pause and resume are checked while the download can't run, so its state moves only
        // between STOPPED and QUEUED.
        app.player.pauseDownload(episode);
        waitFor(() -> tracker.getDownload(episode.getMediaUrl()).state == Download.STATE_STOPPED);
        app.player.resumeDownload(episode);
        waitFor(() -> tracker.getDownload(episode.getMediaUrl()).state == Download.STATE_QUEUED);

        // Gives the active network internet and validated capabilities, then tells each registered
        // callback itself, after which the queued download runs to COMPLETED.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
        waitFor(() -> tracker.getDownload(episode.getMediaUrl()).state == Download.STATE_COMPLETED);

        // the row shows it within a second
        list.mRecyclerView.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.mRecyclerView.layout(0, 0, 800, 2000);
        waitFor(() -> episode.DownloadState == Download.STATE_COMPLETED);

        activity.findViewById(R.id.nav_downloads).performClick();
        FeedItemListFragment downloads = settle();
        // The downloads list holds exactly this episode.
        assertEquals(Arrays.asList(episode.getFeedItemId()), downloads.collectDownloadIds());
        assertEquals(1, items(downloads).size());

        // Removing the download drops it from the tracker entirely.
        app.player.removeDownload(episode);
        waitFor(() -> tracker.getDownload(episode.getMediaUrl()) == null);
    }

    /**
     * Depth-first search of the view tree for the first MenuSheetView; null when there is none.
     */
    private static MenuSheetView findSheet(View view) {
        if (view instanceof MenuSheetView) return (MenuSheetView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MenuSheetView found = findSheet(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
