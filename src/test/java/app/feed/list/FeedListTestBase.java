/*
 * Sets up each Robolectric test of the app's lists. Before each test the rule gives a fresh stub
 * server and sync pulls every module into the store. start launches MainActivity as the launcher
 * would, and settle waits for the content fragment's adapter and its refresh, state-reload and
 * load-more tasks. All waiting goes through waitFor, which pumps the main looper and sleeps in
 * real time so background threads can finish. The activity field is set only by start, so list and
 * settle need start first.
 */
package app.feed.list;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.common.BackgroundTask;
import stub.StubServer;

/**
 * Starts the app as its launcher does, over a store synced from the stub server.
 */
public abstract class FeedListTestBase {
    // a fresh server (and forum) for each test
    @Rule
    public final StubServer server = new StubServer(StubServer.DEFAULT_PORT);

    protected ApplicationContext app;
    protected MainActivity activity;

    @Before
    public void sync() throws Exception {
        // The wait for sync state 0 makes every test begin from a finished sync.
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.syncManager.syncModules(false);
        waitFor(() -> app.getSyncState() == 0);
    }

    /**
     * Gives up after 400 rounds, about 10 seconds of real sleep (400 × 25 ms), then checks once
     * more, so a late success passes and a miss fails with "timed out".
     */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            // the clock of the main looper moves on with the real one
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts MainActivity with the extras (key, value pairs) and waits for its list. */
    protected FeedItemListFragment start(Object... extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (int i = 0; i < extras.length; i += 2) {
            // Extras come in key, value pairs: a Long becomes a long extra and any other value is
            // cast to String, so other types throw and an odd count runs past the array.
            if (extras[i + 1] instanceof Long) intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        // setup() takes the activity through its start-up lifecycle before the list is awaited.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return settle();
    }

    /** Waits until the shown list has finished its tasks. */
    protected FeedItemListFragment settle() {
        waitFor(() -> {
            FeedItemListFragment f = list();
            // The sync state is checked too, since a running sync can still change the list.
            return f != null && f.mAdapter != null && idle(f.refreshTask) && idle(f.reloadStatesTask)
                    && idle(f.loadMoreTask) && app.getSyncState() == 0;
        });
        return list();
    }

    private static boolean idle(BackgroundTask<?, ?, ?> task) {
        // A null task has never started and counts as idle.
        return task == null || task.getStatus() == BackgroundTask.Status.FINISHED;
    }

    protected FeedItemListFragment list() {
        // Throws ClassCastException when the content fragment is of another type.
        return (FeedItemListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    protected static List<FeedItem> items(FeedItemListFragment f) {
        List<FeedItem> items = new ArrayList<>();
        // Null entries, the ad slots, are skipped so counts and indices cover feed items only.
        for (FeedItem item : f.mAdapter.getItems()) if (item != null) items.add(item);
        return items;
    }
}
