/*
 * Runs the feed item list and the drawer inside the main activity and checks what each list kind
 * loads, how the drawer opens modules and follows the store, searching with its saved suggestions,
 * paging and refresh, the nav bar's reaction to scroll direction, opening an item by tap or call,
 * and image loading. Counts come from the stub data: all items shows 50, and module 1 reaches 60
 * once the next page loads.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.FeedItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.john.demathew.kikuyu.mugithi.songs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.config.Constants.DisplayType;
import app.explore.list.ModuleListAdapter;

@RunWith(RobolectricTestRunner.class)
public class FeedItemListTest extends FeedListTestBase {

    @Test
    public void drawerListsModulesAndOpensOne() {
        FeedItemListFragment first = start();
        // With no extras the list opens module 1 as a Module list.
        assertEquals(DisplayType.Module, first.displayType);
        assertEquals(Long.valueOf(1), first.moduleId);

        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_frame);
        waitFor(() -> home.adapter != null);
        ModuleListAdapter adapter = home.adapter;
        // Drawer rows are a header at 0 followed by modules; position 1 carries an unread badge of
        // 60 and position 5 none.
        assertEquals(8, adapter.getItemCount());
        assertTrue(adapter.getItem(0).header);
        assertEquals("Mugithi Classics", adapter.getItem(1).title);
        assertEquals("60", adapter.getItem(1).badgeText);
        assertNull(adapter.getItem(5).badgeText);

        // The drawer list is laid out so the holder at position 3 exists before it is clicked;
        // that row opens module 3 with 12 items.
        home.list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        home.list.layout(0, 0, 800, 2000);
        home.list.findViewHolderForAdapterPosition(3).itemView.performClick();
        FeedItemListFragment news = settle();
        assertEquals(Long.valueOf(3), news.moduleId);
        assertEquals(12, items(news).size());
        assertEquals("Song News", news.module.getName());
    }

    @Test
    public void listKindsFromExtras() {
        FeedItemListFragment all = start();
        activity.findViewById(R.id.nav_all).performClick();
        all = settle();
        assertEquals(DisplayType.All, all.displayType);
        assertEquals("All items", activity.getTitle().toString());
        assertEquals(50, items(all).size());
        // Position 0 of the all-items list holds no item and has view type 0, while position 2 has
        // type -1.
        assertNull(all.mAdapter.getItem(0));
        assertEquals(0, all.mAdapter.getItemViewType(0));
        assertEquals(-1, all.mAdapter.getItemViewType(2));

        // Each DisplayType with its module id loads its own set: FeedGroup 27 items, FeedQuery 9,
        // Media 12.
        assertEquals(27, items(start("DisplayType", "FeedGroup", "ModuleId", 5L)).size());
        List<FeedItem> live = items(start("DisplayType", "FeedQuery", "ModuleId", 6L));
        assertEquals(9, live.size());
        assertEquals(12, items(start("DisplayType", "Media", "ModuleId", 4L)).size());

        // An empty downloads list shows the empty view and hides the list.
        FeedItemListFragment downloads = start("DisplayType", "Download");
        assertEquals(View.VISIBLE, downloads.mEmptyView.getVisibility());
        assertEquals(View.GONE, downloads.mRecyclerView.getVisibility());

        // A preview loads a feed straight from a link; its items belong to a feed with id -1, and
        // the title comes from PreviewTitle.
        FeedItemListFragment preview = start("DisplayType", "Preview", "PreviewLink", "http://localhost:8765/feeds/news.rdf", "PreviewTitle", "Song News");
        List<FeedItem> previewed = items(preview);
        assertEquals(12, previewed.size());
        assertEquals(Long.valueOf(-1), previewed.get(0).getFeed().getFeedId());
        assertEquals("Song News", activity.getTitle().toString());
    }

    @Test
    public void searchSavesTheQueryAndOpensASearchList() {
        start();
        activity.findViewById(R.id.nav_all).performClick();
        // Submitting a query replaces the list with a Search list and saves the query to the
        // suggestions provider, read back below.
        settle().onQueryTextSubmit("Podcast episode");
        FeedItemListFragment search = settle();
        assertEquals(DisplayType.Search, search.displayType);
        assertEquals(12, items(search).size());
        try (Cursor c = activity.getContentResolver().query(Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/suggestions"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Podcast episode", c.getString(c.getColumnIndexOrThrow("query")));
        }
    }

    @Test
    public void scrollingLoadsTheNextPageAndRefreshes() {
        FeedItemListFragment list = start();
        list.mRecyclerView.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.mRecyclerView.layout(0, 0, 800, 2000);
        // Scrolls to the last row and then 10 pixels further so the list loads its next page; it
        // grows to 60 and endReached is set.
        list.mRecyclerView.scrollToPosition(list.mAdapter.getItemCount() - 1);
        list.mRecyclerView.scrollBy(0, 10);
        settle();
        assertEquals(60, items(list).size());
        assertTrue(list.endReached);

        // pull to refresh on a Feed module marks it read
        list.onRefresh();
        // Refreshing a Feed module marks it read, so module 1 drops out of the unread counts.
        waitFor(() -> app.dataStore.getUnreadCounts().get(1L) == null);
        // a sync broadcast re-queries the list (one that comes while a refresh runs is dropped)
        app.dataStore.deleteFeedItem(items(list).get(0), true);
        waitFor(() -> {
            if (list.refreshTask == null) app.sendBroadcast(new Intent(com.appyet.context.ApplicationContext.ACTION_UPDATE));
            return items(list).size() == 59;
        });
    }

    @Test
    public void pullToRefreshOnOtherListsStartsASync() {
        start();
        activity.findViewById(R.id.nav_all).performClick();
        FeedItemListFragment all = settle();
        all.onRefresh();
        // On the all-items list refresh starts a sync at once: the sync state reads 1 right after
        // onRefresh.
        assertEquals(1, app.getSyncState());
        settle();
    }

    @Test
    public void scrollingHidesAndShowsTheNavBar() {
        FeedItemListFragment list = start();
        // UP hides the bottom nav and DOWN shows it again.
        list.onUpOrCancelMotionEvent(com.appyet.view.observablescrollview.ScrollState.UP);
        assertFalse(activity.isBottomNavVisible());
        list.onUpOrCancelMotionEvent(com.appyet.view.observablescrollview.ScrollState.DOWN);
        assertTrue(activity.isBottomNavVisible());
    }

    @Test
    public void aFingerOnARowOpensIt() {
        FeedItemListFragment list = start();
        int[] at = new int[2];
        list.mRecyclerView.findViewHolderForAdapterPosition(1).itemView.getLocationInWindow(at);
        long time = SystemClock.uptimeMillis();
        // Down and up 50 ms apart, 10 pixels inside row 1; idling the main looper lets the click
        // posted by the up event run before the started activity is read.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8765/classics/1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theDrawerFollowsTheStore() {
        start();
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_frame);
        waitFor(() -> home.adapter != null && "60".equals(home.adapter.getItem(1).badgeText));
        // Marking one module-1 item read and syncing lowers the drawer badge from 60 to 59.
        app.dataStore.setRead(app.dataStore.getFeedItemsByModule(1, 1, 0).get(0), true);
        activity.syncFromServer();
        waitFor(() -> "59".equals(home.adapter.getItem(1).badgeText));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesLoadInTheModuleOpenedFromTheDrawer() {
        start();
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_frame);
        waitFor(() -> home.adapter != null);
        // The caches are emptied first, so a cached bitmap can only come from opening the module.
        app.clearMemory();
        home.list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // Row 3's image link is the one that must appear in Fresco's bitmap memory cache.
        Uri image = Uri.parse(settle().mAdapter.getItem(3).getImageLink());
        waitFor(() -> Fresco.getImagePipeline().isInBitmapMemoryCache(image));
    }

    @Test
    public void tappingAnItemOpensIt() {
        FeedItemListFragment list = start();
        // openItemList starts an ACTION_VIEW intent for the item's link.
        list.openItemList(1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost:8765/classics/1", opened.getDataString());
    }
}
