/*
 * Checks the data store's queries, paging, sorting, deletion and per-item state against the stub
 * server's sample feeds. The class rule serves those feeds for every test, and each test starts
 * with a sync into the store. awaitSync waits for the sync state to reach 0 and then runs the main
 * looper, so later asserts see the finished store.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.model.ModuleJsonData;
import stub.StubServer;

/**
 * The store after the app has synced the stub server's sample feeds: 60 classics (RSS), 15
 * gospel entries (Atom), 12 news items (RDF) and 12 podcast episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    /**
     * As a ClassRule the server starts once, before any test, and stops after the last one.
     */
    @ClassRule
    public static final StubServer server = new StubServer(StubServer.DEFAULT_PORT);
    private ApplicationContext app;

    /**
     * Polling has no time limit; idling the main looper afterwards runs whatever the sync posted
     * to the main thread.
     */
    static void awaitSync(ApplicationContext app) throws InterruptedException {
        while (app.getSyncState() != 0) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void sync() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.syncManager.syncModules(false);
        awaitSync(app);
    }

    private DataStore store() {
        return app.dataStore;
    }

    @Test
    public void startSyncsTheFeedsIntoTheStore() throws Exception {
        // Emptying FeedItem and clearing each feed's stored ETag means every feed's items must be
        // written back by the sync the activity start triggers.
        app.dataStore.getWritableDatabase().execSQL("DELETE FROM FeedItem");
        List<String> received = new ArrayList<>();
        // The receiver is registered before the activity starts so it is in place to record the
        // sync's ACTION_UPDATE broadcast; exactly one is expected.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter(ApplicationContext.ACTION_UPDATE));
        app.dataStore.getWritableDatabase().execSQL("UPDATE Feed SET ETag = NULL");

        Robolectric.buildActivity(MainActivity.class).setup();
        awaitSync(app);

        // 60 + 15 + 12 + 12 = 99 items, and the third feed in store order is the RDF one.
        assertEquals(99, store().getAllFeedItems(1000, 0).size());
        assertEquals(Arrays.asList(ApplicationContext.ACTION_UPDATE), received);
        assertEquals(Feed.FeedTypeEnum.RDF, store().getAllFeeds().get(2).getFeedType());
    }

    @Test
    public void syncingAgainStoresEachItemOnce() throws Exception {
        // A sync with true and one with false, on top of the sync done before the test, must still
        // leave 99 rows.
        app.syncManager.syncModules(true);
        awaitSync(app);
        app.syncManager.syncModules(false);
        awaitSync(app);
        assertEquals(99, store().getAllFeedItems(1000, 0).size());
    }

    @Test
    public void pagesWithLimitAndOffset() {
        // Module 1 holds 60 items, so offset 50 leaves 10 and the first of them is No. 51; over
        // all 99 items, offset 89 leaves 10 even with a limit of 50.
        assertEquals(50, store().getFeedItemsByModule(1, 50, 0).size());
        List<FeedItem> second = store().getFeedItemsByModule(1, 50, 50);
        assertEquals(10, second.size());
        assertEquals("Mugithi Classic No. 51", second.get(0).getTitle());
        assertEquals(10, store().getAllFeedItems(50, 89).size());
    }

    @Test
    public void searchGroupAndQueryModules() {
        assertEquals(12, store().getSearchFeedItems("Podcast episode", 100, 0).size());
        ModuleJsonData group = new ModuleJsonData();
        group.feedIds = Arrays.asList(2L, 3L);
        // Feeds 2 and 3 together give 15 + 12 = 27 items.
        assertEquals(27, store().getFeedItemsByGroup(group, 100, 0).size());
        // Module 6 is answered through the metadata cache's query path, and each of its 9 items
        // has "Live" in its title.
        List<FeedItem> live = app.metadataCache.getFeedItemsByQuery(store().getModule(6), 100, 0);
        assertEquals(9, live.size());
        for (FeedItem item : live) assertTrue(item.getTitle().contains("Live"));
    }

    @Test
    public void sortOrderFollowsTheSetting() {
        // The first item under each sort index shows which order is applied: No. 1 before any
        // change, then a different first title for index 1 and another for index 2.
        assertEquals("Mugithi Classic No. 1", store().getAllFeedItems(1, 0).get(0).getTitle());
        app.settings.setSortIndex(1);
        assertEquals("Live at Karatina No. 60", store().getAllFeedItems(1, 0).get(0).getTitle());
        app.settings.setSortIndex(2);
        assertEquals("Gospel song 11: Ngai ni mwega", store().getAllFeedItems(1, 0).get(0).getTitle());
    }

    @Test
    public void hideReadLeavesOutReadItems() {
        FeedItem item = store().getFeedItemsByModule(3, 1, 0).get(0);
        // The read flag alone leaves the count at 12; only with hideRead on does it drop to 11.
        store().setRead(item, true);
        assertEquals(12, store().getFeedItemsByModule(3, 100, 0).size());
        app.settings.setHideRead(true);
        assertEquals(11, store().getFeedItemsByModule(3, 100, 0).size());
    }

    @Test
    public void deleteAndUndo() {
        List<FeedItem> items = store().getFeedItemsByModule(2, 100, 0);
        // The boolean selects delete (true) or undo (false) for the same item.
        store().deleteFeedItem(items.get(0), true);
        assertEquals(14, store().getFeedItemsByModule(2, 100, 0).size());
        store().deleteFeedItem(items.get(0), false);
        assertEquals(15, store().getFeedItemsByModule(2, 100, 0).size());

        List<FeedItem> some = new ArrayList<>(items.subList(0, 5));
        // The null in the list is not counted, and a second delete of the same five returns 0
        // because they are already deleted; undo brings back all 15.
        some.add(null);
        assertEquals(5, store().deleteFeedItemsCount(some, true));
        assertEquals(0, store().deleteFeedItemsCount(some, true));
        assertEquals(10, store().getFeedItemsByModule(2, 100, 0).size());
        assertEquals(5, store().deleteFeedItemsCount(some, false));
        assertEquals(15, store().getFeedItemsByModule(2, 100, 0).size());
    }

    @Test
    public void moduleAndQueryDeletesKeepStarredItems() {
        FeedItem starred = store().getFeedItemsByModule(1, 1, 0).get(0);
        // Deleting module 1 keeps its starred item, and deleting by the Title clause leaves 12 of
        // module 2's 15 items.
        store().setStarred(starred.getFeedItemId(), true);
        store().deleteFeedItemsByModule(1);
        List<FeedItem> left = store().getFeedItemsByModule(1, 100, 0);
        assertEquals(1, left.size());
        assertEquals(starred.getFeedItemId(), left.get(0).getFeedItemId());

        store().deleteFeedItemsByQuery("Title LIKE '%Live%'");
        assertEquals(12, store().getFeedItemsByModule(2, 100, 0).size());
    }

    @Test
    public void starReadAndPlayPositionPersist() {
        FeedItem item = store().getFeedItemsByModule(4, 1, 0).get(0);
        store().setStarred(item.getFeedItemId(), true);
        store().setRead(item, true);
        store().setPlayPosition(item.getFeedItemId(), 42);

        // The null entry yields no result, so index 0 is the reloaded item; compare returns false
        // because the stored row now differs from the in-memory item, and applyChange copies the
        // star, read flag and play position of 42 back into it.
        FeedItem reloaded = store().getReloadedItems(Arrays.asList(null, item)).get(0);
        assertFalse(reloaded.compare(item, app));
        item.applyChange(reloaded);
        assertTrue(item.getIsStar());
        assertTrue(item.getIsRead());
        assertEquals(Integer.valueOf(42), item.getEnclosureCurrentPosition());
    }

    @Test
    public void downloadItemsAreTheGivenIds() {
        List<FeedItem> podcast = store().getFeedItemsByModule(4, 3, 0);
        List<Long> ids = Arrays.asList(podcast.get(0).getFeedItemId(), podcast.get(2).getFeedItemId(),
                store().getFeedItemsByModule(1, 1, 0).get(0).getFeedItemId());
        // Three ids are passed but the where clause keeps only two, the two podcast items.
        List<FeedItem> downloads = store().getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", ids, 50, 0);
        assertEquals(2, downloads.size());
    }

    @Test
    public void markModuleReadMarksItsItems() throws Exception {
        // markModuleRead finishes in the background, so the loop waits up to 100 × 20 ms = 2 s for
        // the first item to read as read.
        app.syncManager.markModuleRead(3, true);
        for (int i = 0; i < 100 && !store().getFeedItemsByModule(3, 1, 0).get(0).getIsRead(); i++) Thread.sleep(20);
        app.settings.setHideRead(true);
        assertEquals(0, store().getFeedItemsByModule(3, 100, 0).size());
        // Module 2 keeps all 15 items, so marking module 3 read touched no other module.
        assertEquals(15, store().getFeedItemsByModule(2, 100, 0).size());
    }
}
