/*
 * Builds each list adapter by hand, sets it on a RecyclerView placed in the main activity's
 * content frame, and lays the list out on demand to get bound view holders. Items are filled in
 * through row, which sets type and title on either item class. Each test checks what the rows show
 * (text and its size, badges, thumbnails, the selection colour, file sizes and icons, durations),
 * then changes the data through the adapter's own methods or by rebinding a holder, and checks the
 * row again.
 */
package app.explore.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.john.demathew.kikuyu.mugithi.songs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.list.ExploreSection;
import app.feed.list.ExploreSection.ExploreItem;
import app.feed.list.HomeData;
import app.feed.list.HomeData.HomeItem;
import app.feed.list.HomeFragment.ModuleItem;
import app.feed.util.FileUtils;

/**
 * The explore, home, file and media adapters, each in a RecyclerView of the app's MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreListsTest {
    private MainActivity activity;
    private ApplicationContext app;
    /**
     * Created anew for each test in start and reused by show for every adapter within a test.
     */
    private RecyclerView list;

    @Before
    public void start() {
        // setup takes the activity through create, start and resume, so its views exist before the
        // list is added.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplicationContext();
        // The list goes into the activity's content frame at a fixed 1080 by 4000, the same size
        // show measures with.
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        ((ViewGroup) activity.findViewById(R.id.main_content_frame)).addView(list, new FrameLayout.LayoutParams(1080, 4000));
    }

    /**
     * Measures and lays out the list right away at 1080 by 4000, tall enough for every row here,
     * so rows are bound before the holder is looked up; a position that isn't laid out gives null.
     * The adapter is set only when it changes, so rows already bound keep their holders across
     * calls.
     */
    private RecyclerView.ViewHolder show(RecyclerView.Adapter<?> adapter, int position) {
        if (list.getAdapter() != adapter) list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Sets type and title on an ExploreItem or HomeItem and returns the same object, so items can
     * be built inline; any other object passes through unchanged.
     */
    private static <T> T row(T item, String type, String title) {
        if (item instanceof ExploreItem) { ((ExploreItem) item).type = type; ((ExploreItem) item).title = title; }
        if (item instanceof HomeItem) { ((HomeItem) item).type = type; ((HomeItem) item).title = title; }
        return item;
    }

    /**
     * Reads a solid background colour; a background that isn't a ColorDrawable fails with
     * ClassCastException.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void exploreRowsBadgesSelectionAndUpdates() {
        ExploreItem badged = row(new ExploreItem(), null, "Classics");
        badged.badgeText = "7";
        badged.imageUrls = Arrays.asList("http://localhost:8765/images/1.png");
        ExploreItem selected = row(new ExploreItem(), "ITEM", "Gospel");
        selected.selected = true;
        // Five rows: header, group, search, then two plain items, one with a badge and an image,
        // one selected.
        ExploreListAdapter adapter = new ExploreListAdapter(app, new ExploreSection(), new ArrayList<>(Arrays.asList(
                row(new ExploreItem(), "_HEADER", null), row(new ExploreItem(), "_GROUP", "Songs"),
                row(new ExploreItem(), "_SEARCH", null), badged, selected)), R.layout.home_list_item);

        // View types follow the item type: _HEADER gives 0, a null type and ITEM both give the
        // item row 1, _GROUP gives 2 and _SEARCH 3.
        assertEquals(Arrays.asList(0, 2, 3, 1, 1), Arrays.asList(adapter.getItemViewType(0), adapter.getItemViewType(1),
                adapter.getItemViewType(2), adapter.getItemViewType(3), adapter.getItemViewType(4)));
        assertEquals("Songs", ((ExploreListAdapter.GroupHolder) show(adapter, 1)).groupTitle.getText().toString());
        ExploreListAdapter.ItemHolder item = (ExploreListAdapter.ItemHolder) show(adapter, 3);
        assertEquals("Classics", item.titleView.getText().toString());
        // The title size is 13 units scaled by the display density, so the expected pixels are 13
        // times the density, for example 26 at density 2.
        assertEquals(13 * activity.getResources().getDisplayMetrics().density, item.titleView.getTextSize(), 0.01);
        assertEquals("7", item.badge.getBadgeText());
        assertEquals(View.VISIBLE, item.thumbView.getVisibility());
        // An image URL gives the thumbnail a visible view with a drawee controller set.
        assertTrue(item.thumbView.getController() != null);
        // the row rebound to an item with no image hides the old one
        badged.imageUrls = null;
        adapter.onBindViewHolder(item, 3);
        assertEquals(View.GONE, item.thumbView.getVisibility());
        // A selected item shows a fixed badge mark instead of a count and takes the selected
        // background colour.
        ExploreListAdapter.ItemHolder sel = (ExploreListAdapter.ItemHolder) show(adapter, 4);
        assertEquals("\u221a", sel.badge.getBadgeText());
        assertEquals(activity.getColor(R.color.home_item_background_selected), background(sel.itemRoot));

        // updateItems replaces the whole list, so five rows become one.
        adapter.updateItems(new ArrayList<>(Arrays.asList(badged)));
        assertEquals(1, adapter.getItemCount());
        badged.title = "Classics 2";
        // After refreshItem, the row at position 0 shows the changed title once it is laid out
        // again.
        adapter.refreshItem(badged);
        assertEquals("Classics 2", ((ExploreListAdapter.ItemHolder) show(adapter, 0)).titleView.getText().toString());
    }

    @Test
    public void homeSearchAndClearCallHomeData() {
        HomeItem first = row(new HomeItem(), null, "Mugithi Classics");
        first.subtitle = "60 songs";
        first.badgeText = "60";
        first.imageUrls = Arrays.asList("http://localhost:8765/images/1.png");
        // The adapter gets its own copy of the items, so narrowing its rows by search leaves
        // data.items whole.
        HomeData data = new HomeData(Arrays.asList(row(new HomeItem(), "_SEARCH", null), first, row(new HomeItem(), null, "Song News")));
        HomeListAdapter adapter = new HomeListAdapter(app, data, new ArrayList<>(data.items), R.layout.home_list_item, false, false);
        data.adapter = adapter;

        HomeListAdapter.ItemViewHolder row = (HomeListAdapter.ItemViewHolder) show(adapter, 1);
        // A subtitle makes the subtitle line visible.
        assertEquals(View.VISIBLE, row.subtitleView.getVisibility());
        assertEquals("60", row.badge.getBadgeText());
        assertEquals(View.VISIBLE, row.thumbView.getVisibility());
        first.imageUrls = null;
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.GONE, row.thumbView.getVisibility());

        HomeListAdapter.SearchViewHolder search = (HomeListAdapter.SearchViewHolder) show(adapter, 0);
        // The padded query still matches and case is ignored: "news" leaves the search row plus
        // "Song News", 2 rows.
        search.searchView.setText("  news ");
        search.searchView.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(2, adapter.getItemCount());
        assertEquals("Song News", adapter.getItem(1).title);

        search = (HomeListAdapter.SearchViewHolder) show(adapter, 0);
        search.searchView.setText("x");
        long time = android.os.SystemClock.uptimeMillis();
        // A tap 5 pixels in from the field's right end and 5 from its top clears the text and
        // brings back all 3 rows.
        search.searchView.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, search.searchView.getWidth() - 5, 5, 0));
        search.searchView.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_UP, search.searchView.getWidth() - 5, 5, 0));
        assertEquals("", search.searchView.getText().toString());
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void homeModulesStableIdsRemovalAndRounding() {
        ModuleItem header = new ModuleItem();
        header.header = true;
        ModuleItem classics = new ModuleItem();
        classics.id = 1L;
        classics.title = "Mugithi Classics";
        classics.badgeText = "60";
        ModuleItem footer = new ModuleItem();
        ModuleListAdapter adapter = new ModuleListAdapter(app, new ArrayList<>(Arrays.asList(header, classics, footer)), R.layout.home_list_item, true);

        // Stable ids: the header gets -1, the footer -2 and an item its own id, here 1.
        assertEquals(Arrays.asList(-1L, 1L, -2L), Arrays.asList(adapter.getItemId(0), adapter.getItemId(1), adapter.getItemId(2)));
        assertEquals(0, adapter.getItemViewType(0));
        ModuleListAdapter.HomeItemHolder row = (ModuleListAdapter.HomeItemHolder) show(adapter, 1);
        assertEquals("60", row.badge.getBadgeText());
        assertEquals(View.GONE, row.thumbView.getVisibility());
        // With no image URL the thumbnail is hidden, and its rounding is not a circle.
        assertEquals(false, row.thumbView.getHierarchy().getRoundingParams().getRoundAsCircle());

        // removeItem takes out the row holding that object, 3 rows to 2; updateItems then puts it
        // back at position 1 with its id.
        adapter.removeItem(classics);
        assertEquals(2, adapter.getItemCount());
        adapter.updateItems(new ArrayList<>(Arrays.asList(header, classics)));
        assertEquals(1L, adapter.getItemId(1));
    }

    @Test
    public void fileRowsSizeIconAndMenu() throws Exception {
        // Real files of known lengths, filled with zero bytes by write, so the adapter has names
        // and sizes to show.
        File dir = new File(app.getCacheDir(), "files");
        dir.mkdirs();
        File song = write(new File(dir, "song.mp3"), 2048);
        // 1572864 bytes is 1.5 times 1048576 and shows as 1.5 MB; 2048 shows as 2 KB, while
        // exactly 1024 still shows as 1024 B.
        File big = write(new File(dir, "notes.txt"), 1572864);
        File small = write(new File(dir, "cover.png"), 1024);
        List<File> files = new ArrayList<>(Arrays.asList(song, big, small));
        FileListAdapter adapter = new FileListAdapter(app, files, R.layout.file_list_item);
        // A one-element array so the lambda can record the clicked position.
        int[] clicked = {-1};
        adapter.setListener((position, view) -> clicked[0] = position);

        FileListAdapter.FileViewHolder row = (FileListAdapter.FileViewHolder) show(adapter, 0);
        assertEquals("song.mp3", row.titleView.getText().toString());
        assertEquals("2 KB", row.sizeView.getText().toString());
        // The audio file gets a fixed icon resource, while the image file gets a drawee controller
        // that shows the picture itself.
        assertEquals(R.drawable.ic_audio, shadowOf(row.iconView.getDrawable()).getCreatedFromResId());
        assertEquals("1.5 MB", ((FileListAdapter.FileViewHolder) show(adapter, 1)).sizeView.getText().toString());
        FileListAdapter.FileViewHolder image = (FileListAdapter.FileViewHolder) show(adapter, 2);
        assertEquals("1024 B", image.sizeView.getText().toString());
        assertTrue(image.iconView.getController() != null);

        // removeFile shrinks the same list passed to the constructor to 2; the menu of the row now
        // at position 1, the image file, reports position 1.
        adapter.removeFile(song);
        assertEquals(2, files.size());
        ((FileListAdapter.FileViewHolder) show(adapter, 1)).menuView.performClick();
        assertEquals(1, clicked[0]);
    }

    @Test
    public void mediaRowsAndCacheMarker() throws Exception {
        // Copies a test image into a real file so the media row has a local path to load.
        File art = new File(app.getCacheDir(), "art.png");
        try (java.io.InputStream in = getClass().getResourceAsStream("/stubdata/images/3.png"); FileOutputStream out = new FileOutputStream(art)) {
            in.transferTo(out);
        }
        // The header keeps the default type and binds as a header row; type 1 binds as a media
        // row.
        MediaStoreItem header = new MediaStoreItem();
        header.name = "Downloads";
        MediaStoreItem song = new MediaStoreItem();
        song.type = 1;
        song.name = "Podcast episode 1";
        song.duration = 187;
        song.path = art.getPath();
        MediaListAdapter adapter = new MediaListAdapter(app, Arrays.asList(header, song), R.layout.media_list_item);

        assertEquals("Downloads", ((MediaListAdapter.MediaHeaderHolder) show(adapter, 0)).titleView.getText().toString());
        MediaListAdapter.MediaItemHolder row = (MediaListAdapter.MediaItemHolder) show(adapter, 1);
        assertEquals("Podcast episode 1", row.nameView.getText().toString());
        // A duration of 187 seconds shows as minutes and seconds: 3 * 60 + 7 = 187, so 3:07.
        assertEquals("3:07", row.durationView.getText().toString());
        Uri uri = Uri.fromFile(art);
        // Robolectric tells no drawable it is shown; a window would, and the drawee then loads
        row.thumbView.getTopLevelDrawable().setVisible(true, false);
        // Polls up to 200 times at 20 ms, about 4 seconds, idling the main looper each turn so
        // callbacks posted by the image load can run.
        for (int i = 0; i < 200 && !FileUtils.isCached(uri); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(FileUtils.isCached(uri));
    }

    /**
     * Writes size zero bytes and returns the file, so its length equals size.
     */
    private static File write(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}
