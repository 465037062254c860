package app.forum.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.john.demathew.kikuyu.mugithi.songs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.feed.list.FeedListTestBase;

@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest extends FeedListTestBase {

    private ForumBrowseFragment openForum() {
        start();
        activity.openModule("Forum", 7, "module-forum", true, true);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment") instanceof ForumBrowseFragment);
        ForumBrowseFragment browse = (ForumBrowseFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        waitFor(() -> browseList(browse) != null && browseList(browse).rows.size() > 5);
        return browse;
    }

    private static ForumBrowseListFragment browseList(ForumBrowseFragment browse) {
        return (ForumBrowseListFragment) browse.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
    }

    @Test
    public void forumModuleShowsItsBrowseList() {
        ForumBrowseFragment browse = openForum();
        ForumBrowseListFragment list = browseList(browse);
        assertEquals(10, list.rows.size());
        list.list.performItemClick(null, 5, 5);
        waitFor(() -> browse.getChildFragmentManager().getBackStackEntryCount() == 1);
        Fragment topics = browse.getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
        assertTrue(topics instanceof ForumTopicFragment);
        waitFor(() -> ((ForumTopicFragment) topics).adapter != null);
        activity.onBackPressed();
        waitFor(() -> browse.getChildFragmentManager().getBackStackEntryCount() == 0);
        assertTrue(browse.isAdded());
    }
}
