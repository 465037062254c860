package app.feed.list;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.common.BackgroundTask;
import app.core.util.DisplayUtils;
import app.core.common.MenuIconTinter;
import app.feed.common.StringFormatter;
import app.config.Constants.DisplayType;
import app.config.Constants.ScreenName;
import app.feed.dialog.DialogListener;
import app.feed.dialog.ThemedDialog;
import app.feed.helper.ThemeHelper;
import app.feed.list.adapter.ItemAdapter;
import app.feed.model.ModuleJsonData;
import app.feed.receiver.ModuleListCallbacks;
import app.feed.receiver.UpdateReceiver;
import app.feed.source.parser.AtomParser;
import app.feed.source.parser.ParseResult;
import app.feed.source.parser.RdfParser;
import app.feed.source.parser.RssParser;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.john.demathew.kikuyu.mugithi.songs.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The fragment is itself the listener for the search view, swipe refresh, scroll callbacks,
 * dialogs and the layout dialog, so all of those events arrive at this one instance and act on its
 * shared fields.
 */
public class FeedItemListFragment extends Fragment implements ModuleListCallbacks, SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks, DialogListener, LayoutDialogFragment.OnLayoutChangeListener {

    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");
    // inner class: load more task
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        /**
         * The page fetched in the background and appended on the UI thread. It stays null when the
         * adapter is missing, the end was already reached, or the display type has no query here.
         * onPostExecute treats null as the end of the list.
         */
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // pageIndex is advanced before the query. The first load after a refresh, which
                // resets it to 0, therefore runs with pageIndex 1.
                pageIndex++;

                if (mAdapter != null && !endReached) {
                    switch (displayType) {
                        case All: {
                            // The offset skips the pageSize rows the refresh loaded, plus 50 for
                            // each earlier extra page. With pageSize 50, pageIndex 1 reads rows 50
                            // to 99 and pageIndex 2 reads 100 to 149. If a refresh kept pageSize
                            // at 120, the first extra page starts at row 120.
                            items = app.dataStore.getAllFeedItems(50L, pageSize + (pageIndex - 1) * 50L);
                        }
                        break;
                        case Search: {
                            items = app.dataStore.getSearchFeedItems(searchTerm, 50L, pageSize + (pageIndex - 1) * 50L);
                        }
                        break;
                        case Module:
                        case Media: {
                            items = app.dataStore.getFeedItemsByModule(moduleId, 50L, pageSize + (pageIndex - 1) * 50L);
                        }
                        break;
                        case FeedGroup: {
                            // The group's feed ids come from the module's JSON. Without any ids,
                            // items stays null and onPostExecute marks the list ended.
                            ModuleJsonData data = new Gson().fromJson(module.getJsonData(), ModuleJsonData.class);
                            if (data != null && data.feedIds != null && data.feedIds.size() > 0) {
                                items = app.dataStore.getFeedItemsByGroup(data, 50L, pageSize + (pageIndex - 1) * 50L);
                            }
                        }
                        break;
                        case FeedQuery: {
                            items = app.metadataCache.getFeedItemsByQuery(module, 50L, pageSize + (pageIndex - 1) * 50L);
                        }
                        break;
                        case Download: {
                            // The download view combines a fixed where clause with the request ids
                            // the download tracker currently knows, gathered by
                            // collectDownloadIds.
                            items = app.dataStore.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50L, pageSize + (pageIndex - 1) * 50L);
                        }
                        break;
                        default:
                            break;
                    }
                }

                // avoidsAtBottom is true, so slot positions are computed from the adapter's
                // current size. The new page continues the spacing of the rows already shown
                // instead of restarting it.
                if (!app.isReadOnly) {
                    insertAdSlots(items, false, true);
                }
            } catch (Exception ex) { ErrorLogger.logException(ex); }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // An empty or missing page stops paging. A page with fewer than 50 entries stops
                // it too. After that, later scroll requests still bump pageIndex but skip the
                // query until a refresh clears endReached. On a non-empty page, loadedCount
                // becomes the adapter's full count, null slots included.
                if (items == null || items.size() == 0) {
                    endReached = true;
                } else {
                    // append items to mAdapter
                    mAdapter.addItems(items);

                    // update count
                    loadedCount = mAdapter.getItemCount();

                    if (items.size() < 50L) {
                        endReached = true;
                    }
                }
            } catch (Exception ex) { ErrorLogger.logException(ex); }
        }
    }

    /**
     * Implemented by the host activity, which onAttach casts. It receives the adapter's live list
     * with its null entries, the module and display parameters, the paging state, the clicked
     * position and moduleId.
     */
    public interface ItemListener {
        /**
         * Opens the item list at the given position.
         */
        public void openItemList(List<FeedItem> items,
                                 Module module, DisplayType displayType,
                                 String search, int pageIndex, boolean endReached, int position, Long moduleId);


    }

    // inner class: open module task
    public class OpenModuleTask extends BackgroundTask<Void, Void, Void> {

        /**
         * The module that owns the tapped item's feed. It stays null when the item, its feed or
         * the feed lookup yields nothing, and then nothing is opened.
         */
        public Module module;


        public final int position;


        public OpenModuleTask(int position) {
            this.position = position;

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefreshIndicator();

            } catch (Exception ex) { ErrorLogger.logException(ex); }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // The item's feed id is resolved through feedsById, which RefreshItemsTask fills,
                // to reach the feed's moduleId. The module row is then read from the store.
                FeedItem item = mAdapter.getItem(position);
                if (item != null && item.getFeed() != null) {
                    Feed feed = feedsById.get(item.getFeed().getFeedId());
                    if (feed != null) {
                        module = app.dataStore.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception ex) { ErrorLogger.logException(ex); }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                if (module != null) {
                    // Asks the activity to open the module by type, id and guid, with both
                    // trailing flags passed as true.
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) { ErrorLogger.logException(ex); }
        }
    }


    // inner class: refresh feed item task
    public class RefreshItemsTask extends BackgroundTask<Void, Void, Void> {

        /**
         * The full replacement list: a null header at index 0, then the real items with any null
         * slots between them.
         */
        public List<FeedItem> items;


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // This runs on the UI thread before the query, so the empty view is hidden and the
            // paging state below is reset before any LoadMoreTask can read it.
            mEmptyView.setVisibility(View.GONE);
            startRefreshIndicator();


            // reset pager
            pageIndex = 0;
            // Clearing endReached and resetting the scroll listener lets load-more start again
            // from the first extra page after this refresh.
            endReached = false;
            if (scrollListener != null) {
                scrollListener.reset();
            }
            // The refresh reloads as many rows as the adapter now holds, so pages already scrolled
            // into stay loaded. An adapter with 137 entries makes pageSize 137, and 50 or fewer
            // gives 50. The count includes the null header and slots.
            if (mAdapter != null && mAdapter.getItemCount() > 50L) {
                pageSize = mAdapter.getItemCount();
            } else {
                pageSize = 50;
            }


        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // get modules list
                List<Module> modules = app.dataStore.getAllModules();
                // modulesById persists between refreshes. Entries are put by id, and the table is
                // cleared only when the store returns no list.
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, Module>();
                }
                if (modules != null) {
                    for (Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                // get current module
                if (moduleId != null) {
                    // The current module is re-read from the freshly loaded table, so it reflects
                    // the store's current row. It is null when moduleId is null or has no entry.
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                // update feeds list
                List<Feed> feeds = app.dataStore.getAllFeeds();
                // The feed list and this fragment's feedsById table object are published to the
                // shared metadata cache. The FeedQuery path and the delete checks read through
                // that cache.
                app.metadataCache.feedsList = feeds;
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }
                // feedMetadata is rebuilt on every refresh. Each feed is paired with the first
                // metadata entry whose Guid equals the feed's guid, and feeds without a match get
                // no entry.
                if (app.metadataCache.feedMetadata == null) {
                    app.metadataCache.feedMetadata = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    app.metadataCache.feedMetadata.clear();
                }
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);

                        // This is a linear scan for each feed, so F feeds and M metadata entries
                        // cost up to F times M comparisons.
                        for (MetadataModuleFeed mfeed : app.metadata.MetadataModuleFeeds) {
                            if (mfeed.Guid.equals(feed.getGuid())) {
                                app.metadataCache.feedMetadata.put(feed.getFeedId(), mfeed);
                                break;
                            }
                        }

                    }
                } else {
                    feedsById.clear();
                }
                app.metadataCache.feedsById = feedsById;

                // get items
                switch (displayType) {
                    case All: {
                        // With pageIndex reset to 0 in onPreExecute, every branch here asks for
                        // pageSize rows from offset 0.
                        items = app.dataStore.getAllFeedItems(pageSize * (pageIndex + 1), 0);
                    }
                    break;
                    case Search: {
                        items = app.dataStore.getSearchFeedItems(searchTerm, (pageIndex + 1) * pageSize, 0);
                    }
                    break;
                    case Module:
                    case Media: {
                        items = app.dataStore.getFeedItemsByModule(moduleId, (pageIndex + 1) * pageSize, 0);
                    }
                    break;
                    case FeedGroup: {
                        ModuleJsonData data = new Gson().fromJson(module.getJsonData(), ModuleJsonData.class);
                        if (data != null && data.feedIds != null && data.feedIds.size() > 0) {
                            items = app.dataStore.getFeedItemsByGroup(data, (pageIndex + 1) * pageSize, 0);
                        }
                    }
                    break;
                    case FeedQuery: {
                        items = app.metadataCache.getFeedItemsByQuery(module, (pageIndex + 1) * pageSize, 0);
                    }
                    break;
                    case Download: {
                        items = app.dataStore.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), (pageIndex + 1) * pageSize, 0);
                    }
                    break;
                    // Preview parses the remote link instead of reading the store. It tries RSS,
                    // then Atom, then RDF. Each later parser runs only while the previous result
                    // is null or Failed, and the feed type records which parser succeeded.
                    case Preview: {
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        ParseResult parseResult = null;
                        try {
                            parseResult = new RssParser(app).parse(feed);
                            if (parseResult != null && parseResult.getStatus() == ParseResult.Status.Success) {
                                parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            // try to parse as atom
                            if (parseResult == null || parseResult.getStatus() == ParseResult.Status.Failed) {
                                parseResult = new AtomParser(app).parse(feed);
                                if (parseResult != null && parseResult.getStatus() == ParseResult.Status.Success) {
                                    parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            // try to parse as rdf
                            if (parseResult == null || parseResult.getStatus() == ParseResult.Status.Failed) {
                                parseResult = new RdfParser(app).parse(feed);
                                if (parseResult != null && parseResult.getStatus() == ParseResult.Status.Success) {
                                    parseResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // check fail or nochange
                            if (parseResult == null || parseResult.getStatus() == ParseResult.Status.Failed
                                    || parseResult.getFeed() == null || parseResult.getFeed().getFeedItems() == null) {
                                return null;
                            }
                            if (parseResult.getStatus() == ParseResult.Status.NoChange) {
                                return null;
                            }

                            // Parsed items get a throwaway Module and a synthetic feed with id -1.
                            // That feed is registered in the shared feedsById table, so lookups by
                            // feed id resolve for preview rows.
                            items = parseResult.getFeed().getFeedItems();
                            module = new Module();
                            Feed previewFeed = new Feed();
                            previewFeed.setFeedId(-1l);
                            previewFeed.setLink(previewLink);
                            previewFeed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0) {
                                previewFeed.setImageLink(previewImages.get(0));
                            }
                            app.metadataCache.feedsById.put(previewFeed.getFeedId(), previewFeed);
                            // Items receive ids 0, 1, 2 and so on in list order. They are then
                            // attached to the synthetic feed and passed to saveItems with false.
                            long n = 0;
                            for (FeedItem item : items) {
                                item.setFeed(previewFeed);
                                item.setFeedItemId(n);
                                app.syncManager.attachFeedItem(previewFeed, item);
                                n++;
                            }
                            app.syncManager.saveItems(items, false);
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                    break;
                    default:
                        break;
                }
                // A type that produced nothing still yields an empty list. The header insert below
                // and the count check in onPostExecute then still work on a real list.
                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }
                // loadedCount counts the real items only, because it is taken before any null is
                // inserted.
                loadedCount = items.size();

                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        FeedItem item = items.get(i);
                        // Each loaded item's flag is reset to None before display.
                        item.setFlag(FeedItem.FlagEnum.None);
                    }
                }

                // avoidsAtBottom is false, so slots are placed at fixed positions from the start
                // of the list, since this list replaces the adapter's contents. The header null is
                // added after the slots, which shifts every slot down by one.
                if (!app.isReadOnly) {
                    insertAdSlots(items, false, false);
                }

                // add header slot at the top
                items.add(0, null);
            } catch (Exception ex) { ErrorLogger.logException(ex); }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                // The refresh is done, so the pending count is zeroed and the spinner is hidden
                // half a second later.
                finishRefreshDelayed();

                // update title
                if (!(getParentFragment() instanceof FeedListHost)) {
                    updateTitle();
                }

                // update mAdapter
                if (mAdapter == null || mRecyclerView.getAdapter() == null) {
                    // A missing adapter, or one detached from the RecyclerView (the sort dialog
                    // does both), is rebuilt through configureLayout. Otherwise the existing
                    // adapter's list is swapped.
                    configureLayout(true, items, false, false);
                } else {
                    mAdapter.replaceItems(items);
                }

                // update empty view
                if (mAdapter.getItemCount() == 1) {
                    // A count of 1 means only the null header is present, so the empty view
                    // replaces the list.
                    mEmptyView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);

                    // The adapter is attached only here, after the empty check, because
                    // configureLayout builds an adapter but never attaches it.
                    if (mRecyclerView.getAdapter() == null) {
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) { ErrorLogger.logException(ex); }

            // Clearing the reference lets refreshItems start a new refresh without waiting for
            // this task's status to read FINISHED.
            refreshTask = null;
        }


    }

    // inner class: reload item states task
    public class ReloadItemStatesTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> items;
        public Hashtable<Long, FeedItem> itemsById;
        /**
         * Set when at least one adapter item differed from its reloaded copy. It gates the single
         * full rebind in onPostExecute.
         */
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // hide empty view and show progress
            mEmptyView.setVisibility(View.GONE);
            startRefreshIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // reload items
                items = app.dataStore.getReloadedItems(mAdapter.getItems());
                // Fresh copies of the adapter's items are indexed by id, so each shown item is
                // matched with one lookup.
                itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                // update mAdapter
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    FeedItem oitem = mAdapter.getItem(i);
                    // Nulls (the header and slots) and items without a non-negative id are
                    // skipped. A differing copy is merged into the existing object with
                    // applyChange, so the adapter keeps its instances and positions.
                    if (oitem != null && oitem.getFeedItemId() != null && oitem.getFeedItemId() >= 0) {
                        FeedItem nitem = itemsById.get(oitem.getFeedItemId());
                        if (nitem != null && !nitem.compare(oitem, app)) {
                            oitem.applyChange(nitem);
                            changed = true;
                        }
                    }
                }
            } catch (Exception ex) { ErrorLogger.logException(ex); }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                finishRefreshDelayed();

                if (!(getParentFragment() instanceof FeedListHost)) {
                    updateTitle();
                }

                // One full rebind is issued only when something changed and the adapter is
                // attached.
                if (mAdapter != null && mRecyclerView.getAdapter() != null && changed) {
                    mAdapter.notifyDataSetChanged();
                }

                // update empty view
                if (mAdapter.getItemCount() == 1) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);

                    if (mRecyclerView.getAdapter() == null) {
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                // With no new adapter and no layout change, configureLayout only builds a layout
                // manager when none is set. Otherwise it just reapplies the background and keeps
                // the existing geometry.
                configureLayout(false, null, false, false);
            } catch (Exception ex) { ErrorLogger.logException(ex); }
            reloadStatesTask = null;
        }
    }

    /**
     * Flips the star of the item at a position. The item is fetched on the UI thread in
     * onPreExecute, changed in memory and in the store in the background, and rebound in
     * onPostExecute.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;


        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            startRefreshIndicator();

            try {
                // The position is resolved to an item before the background step. A null entry,
                // such as the header or a slot, leaves item null and the background step does
                // nothing.
                item = getItemAt(position);
                if (item == null) {
                    return;
                }
            } catch (Exception ex) { ErrorLogger.logException(ex); }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item == null) {
                    return null;
                }

                // Starring while isUnreadOnStar is on also clears the read flag. Unstarring leaves
                // the read state as it is.
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    app.dataStore.setStarred(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    app.dataStore.setStarred(item.getFeedItemId(), true);
                    if (app.settings.isUnreadOnStar()) {
                        item.setIsRead(false);
                        app.dataStore.setRead(item, false);
                    }
                }
            } catch (Exception ex) { ErrorLogger.logException(ex); }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            finishRefreshDelayed();
            mAdapter.updateItem(item);
        }
    }

    /**
     * Cycles an item's playback position between finished and not started, keeping the read flag
     * in step and refreshing the activity menu afterwards.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;


        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            startRefreshIndicator();
            try {
                item = getItemAt(position);
                if (item == null) {
                    return;
                }

            } catch (Exception ex) { ErrorLogger.logException(ex); }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Four cases are checked in order. At the end (position equals a positive
                // duration) the position resets to 0 and the item becomes unread. Any other known
                // nonzero duration jumps to the end and marks it read. With no duration, a
                // positive position resets to 0 and unread. Otherwise the position becomes 1 and
                // the item is marked read. Example: duration 300 with position 120 becomes 300 and
                // read, and the next toggle returns it to 0 and unread.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        app.dataStore.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    app.dataStore.setPlayPosition(item.getFeedItemId(), 0);
                } else if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                    item.setEnclosureCurrentPosition(item.getEnclosureDuration());

                    if (!item.getIsRead()) {
                        item.setIsRead(true);
                        app.dataStore.setRead(item, true);
                    }
                    app.dataStore.setPlayPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                    item.setEnclosureCurrentPosition(0);
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        app.dataStore.setRead(item, false);
                    }
                    app.dataStore.setPlayPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                } else {
                    // Position 1 is stored when no duration is known, so the next toggle takes the
                    // positive-position branch and returns to 0.
                    item.setEnclosureCurrentPosition(1);

                    if (!item.getIsRead()) {
                        item.setIsRead(true);
                        app.dataStore.setRead(item, true);
                    }

                    app.dataStore.setPlayPosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) { ErrorLogger.logException(ex); }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            finishRefreshDelayed();
            mAdapter.updateItem(item);
            mainActivity.refreshMenu();
        }
    }

    /**
     * Flips the read flag of the item at a position, in memory and in the store, then rebinds that
     * item and refreshes the activity menu.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {

        public FeedItem item;


        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            startRefreshIndicator();
            try {
                item = getItemAt(position);
                if (item == null) {
                    return;
                }

            } catch (Exception ex) { ErrorLogger.logException(ex); }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    app.dataStore.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    app.dataStore.setRead(item, true);
                }
            } catch (Exception ex) { ErrorLogger.logException(ex); }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            finishRefreshDelayed();
            mAdapter.updateItem(item);
            mainActivity.refreshMenu();
        }
    }

    /**
     * The background step removes stored items through the data store's delete calls. Feed, Media
     * and FeedGroup modules delete by moduleId, FeedQuery modules delete by their stored query,
     * and any other type deletes the adapter's current list. The list is then reloaded.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {


        @Override
        public void onPreExecute() {
            super.onPreExecute();

            startRefreshIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The module's type string selects the strategy, so module must be set. Any
                // exception is logged and the refresh still follows.
                if (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup")) {
                    app.dataStore.deleteFeedItemsByModule(moduleId);
                } else if (module.getType().equals("FeedQuery")) {
                    // For FeedQuery, the first stored query whose metadata module matches this
                    // module's id and Guid is run as a delete, and the step returns right after
                    // it.
                    for (MetadataModuleFeedSql sql : app.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : app.metadata.MetadataModules) {
                            if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                app.dataStore.deleteFeedItemsByQuery(sql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    // Other types hand the adapter's current list to deleteItems.
                    List<FeedItem> items = mAdapter.getItems();
                    app.dataStore.deleteItems(items);
                }
            } catch (Exception ex) { ErrorLogger.logException(ex); }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }

            // The list is reloaded from the store after the delete, and the menu is refreshed to
            // match the new state.
            refreshItems();
            finishRefreshDelayed();
            mainActivity.refreshMenu();
        }
    }

    /**
     * Deletes either a given list or every deletable item of the current view, optionally only
     * read ones. When showUndo is set it reports the count in a snackbar with an undo action.
     */
    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public final boolean showUndo;
        public int deletedCount = 0;
        public List<FeedItem> matching;
        public boolean onlyRead;
        public boolean itemsProvided;

        /**
         * A null list means the matching items are collected in the background (itemsProvided is
         * false). A given list is deleted as it stands, with no filtering.
         */
        public DeleteAllTask(List<FeedItem> items, boolean showUndo, boolean onlyRead) {
            this.showUndo = showUndo;
            if (items == null) {
                this.items = new ArrayList<FeedItem>();
                this.onlyRead = onlyRead;
                itemsProvided = false;
            } else {
                this.items = items;
                this.onlyRead = onlyRead;
                itemsProvided = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefreshIndicator();
            } catch (Exception ex) { ErrorLogger.logException(ex); }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                if (!itemsProvided) {
                    switch (displayType) {
                        case All: {
                            // Each display type is covered by a single query capped at 50000 rows
                            // from offset 0, instead of the paged sizes used elsewhere.
                            matching = app.dataStore.getAllFeedItems(50000, 0);
                        }
                        break;
                        case Search: {
                            matching = app.dataStore.getSearchFeedItems(searchTerm, 50000, 0);
                        }
                        break;

                        case Media:
                        case Module: {
                            matching = app.dataStore.getFeedItemsByModule(moduleId, 50000, 0);
                        }
                        break;

                        case FeedGroup: {
                            ModuleJsonData data = new Gson().fromJson(module.getJsonData(), ModuleJsonData.class);
                            if (data != null && data.feedIds != null && data.feedIds.size() > 0) {
                                matching = app.dataStore.getFeedItemsByGroup(data, 50000, 0);
                            }
                        }
                        break;
                        case FeedQuery: {
                            matching = app.metadataCache.getFeedItemsByQuery(module, 50000, 0);
                        }
                        break;
                        case Download: {
                            matching = app.dataStore.getDownloadFeedItems("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50000, 0);

                        }
                        break;
                        default:
                            break;
                    }

                    // Starred items are kept. With onlyRead, unread items are kept as well, and so
                    // are items whose feed metadata sets IsAllowDelete false. Example: with
                    // onlyRead true, an unstarred read item from a feed without metadata is
                    // deleted, while an unstarred unread one is not.
                    for (FeedItem item : matching) {
                        if (!(onlyRead && !item.getIsRead()) && !item.getIsStar()) {
                            MetadataModuleFeed mfeed = app.metadataCache.feedMetadata.get(item.getFeed().getFeedId());
                            if (mfeed == null || mfeed.IsAllowDelete) {
                                items.add(item);
                            }
                        }
                    }
                }

                // delete all items
                if (items != null) {
                    // deleteFeedItemsCount receives the showUndo flag and returns the count shown
                    // in the snackbar.
                    deletedCount = app.dataStore.deleteFeedItemsCount(items, showUndo);
                }
            } catch (Exception ex) { ErrorLogger.logException(ex); }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }

                // With undo, the list is refreshed and a six-second snackbar reports the count.
                // Its action reruns this task over the same list with showUndo false, and that
                // run's post step only refreshes. The drawer is refreshed afterwards.
                if (showUndo) {
                    refreshItems();
                    finishRefreshDelayed();
                    mainActivity.refreshMenu();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    app.themeManager.applySnackbarTheme(snackbar);
                    snackbar.setAction(R.string.undo, view -> {
                        new DeleteAllTask(items, false, onlyRead).execute();
                    });
                    snackbar.show();

                    // refresh drawer
                    mainActivity.refreshDrawer();
                } else {
                    refreshItems();
                }
            } catch (Exception ex) { ErrorLogger.logException(ex); }
        }
    }

    /**
     * Deletes one item in the background if its feed allows deletion. With undo, the item is then
     * taken out of the adapter and a snackbar is shown; without undo, the list is refreshed after
     * a short delay.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public final boolean showUndo;

        public DeleteItemTask(FeedItem item, boolean showUndo) {
            this.item = item;
            this.showUndo = showUndo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefreshIndicator();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // get feed metadata
                MetadataModuleFeed feed = app.metadataCache.feedMetadata.get(item.getFeed().getFeedId());
                // A feed with no metadata entry counts as deletable, and otherwise IsAllowDelete
                // decides. The UI step below runs either way.
                if (feed == null || feed.IsAllowDelete) {
                    app.dataStore.deleteFeedItem(item, showUndo);
                }
            } catch (Exception ex) { ErrorLogger.logException(ex); }
            return null;
        }


        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // With undo, the row is removed from the adapter at once, without a reload. The undo
            // action reruns the task with showUndo false, and that run refreshes the whole list
            // 500 ms later.
            if (showUndo) {
                // remove from array
                mAdapter.removeItem(item);
                List<FeedItem> items = mAdapter.getItems();
                if (app.metadataCache != null && items != null) {
                    items.remove(item);
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                app.themeManager.applySnackbarTheme(snackbar);
                snackbar.setAction(R.string.undo, view -> {
                    new DeleteItemTask(item, false).execute();
                });
                snackbar.show();

                // refresh drawer
                mainActivity.refreshDrawer();
            } else {
                // The reload is posted 500 ms later through a Handler created here on the UI
                // thread, so refreshItems runs on that thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshItems();
                    }
                }, 500);
            }
            finishRefreshDelayed();
            mainActivity.refreshMenu();
        }
    }


    /**
     * Clears all stored items of moduleId and the item cache.
     */
    public class ClearModuleTask extends BackgroundTask<Void, Void, Void> {


        public ClearModuleTask() {

        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // Clears the stored items of the current moduleId with false, then the data store's
            // item cache.
            app.dataStore.clearModuleItems(moduleId, false);
            app.dataStore.clearItemCache();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            // After clearing, the fragment leaves by popping the activity's back stack.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    // Bundle keys
    private static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    /**
     * Bundle keys for the two pause flags. They are written in onSaveInstanceState and restored in
     * onActivityCreated.
     */
    private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";



    // members
    public final Handler handler = new Handler();
    public ApplicationContext app;
    public ItemListener listener;
    /**
     * Shared by every task. configureLayout replaces it wholesale, LoadMoreTask appends to it and
     * ReloadItemStatesTask patches it. Setting it to null makes the next refresh build a new one.
     */
    public ItemAdapter mAdapter;
    public ObservableRecyclerView mRecyclerView;
    public TextView mEmptyView;
    /**
     * The number of extra pages loaded since the last refresh. It is 0 right after
     * RefreshItemsTask and grows by one with each LoadMoreTask.
     */
    public int pageIndex;
    /**
     * Once true, LoadMoreTask skips its query until a refresh resets the flag.
     */
    public boolean endReached;
    public SearchView searchView;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    public String searchTerm;
    public LoadMoreTask loadMoreTask;
    public RefreshItemsTask refreshTask;
    /**
     * Null only when no DisplayType argument is given. Bundle.getLong yields 0 for a missing
     * ModuleId key, so every argument-driven view gets a non-null value.
     */
    public Long moduleId = null;
    /**
     * The id of the first fully visible item, captured on a configuration change.
     * scrollToSavedItem consumes it and always clears it.
     */
    public Long lastFeedItemId;
    /**
     * The current module, replaced on each refresh from modulesById. In preview it is a throwaway
     * Module, and it is null when moduleId finds nothing.
     */
    public Module module;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    public Hashtable<Long, Module> modulesById;
    /**
     * The same table instance is published as app.metadataCache.feedsById, so entries added there,
     * such as the preview feed, are visible here too.
     */
    public Hashtable<Long, Feed> feedsById;
    /**
     * Selects the query used by refresh, load-more and delete-all. It is parsed from the
     * DisplayType argument, and an unrecognized value leaves it null.
     */
    public DisplayType displayType;
    /**
     * Rows fetched by a refresh, which is also the offset of the first load-more page. It is 50,
     * or the adapter's count when that is larger.
     */
    public long pageSize;
    /**
     * Layout manager state saved on pause, rotation or instance save. It is applied once to the
     * next newly built layout manager and then cleared.
     */
    public Parcelable savedListState;
    public MultiSwipeRefreshLayout swipeRefresh;
    public UpdateReceiver downloadReceiver;
    public EndlessScrollListener scrollListener;
    public MenuItem searchMenuItem;
    public TextView appBarSearch;
    public boolean pauseOnScroll;
    public boolean pauseOnFling;
    /**
     * Incremented by startRefreshIndicator and zeroed by finishRefreshDelayed. The spinner appears
     * only if the count is still positive 500 ms after a start.
     */
    public int pendingLoads;
    public MainActivity mainActivity;
    public AppBarLayout appBarLayout;
    /**
     * -1 until onActivityCreated stores the current orientation. It is compared on configuration
     * change and on resume to detect rotation.
     */
    public int orientationState;
    public ReloadItemStatesTask reloadStatesTask;
    public boolean hideTabStrip;
    public int loadedCount;
    /**
     * Set in onPause, so the next onResume reloads item states once. onActivityCreated clears it
     * so the first display does not reload.
     */
    public boolean needsReload;
    /**
     * Computed in onCreate. baseGutter widens the column thresholds used by configureLayout and
     * insertAdSlots.
     */
    public int itemWidth;
    public int baseGutter;
    public int gridGutter;
    /**
     * Runs progressUpdater. onPause removes all of its pending callbacks.
     */
    public Handler delayHandler;
    /**
     * Polls download and playback state through updateDownloadProgress, which reposts this
     * runnable every second while the view exists.
     */
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateDownloadProgress();
        }
    };
    /**
     * Reloads the list whenever the bottom sheet becomes hidden or collapsed. It is added in
     * onResume and removed in onPause.
     */
    public BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View view, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    refreshItems();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    refreshItems();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public void onSlide(View view, float v) {

        }
    };


    /**
     * Some defaults here are overridden later: onCreate sets endReached to false, and
     * onActivityCreated sets hideTabStrip and the real orientation.
     */
    public FeedItemListFragment() {
        moduleId = null;
        searchMenuItem = null;
        pauseOnScroll = false;
        pauseOnFling = true;
        pendingLoads = 0;
        pageIndex = 0;
        orientationState = -1;
        loadMoreTask = null;
        hideTabStrip = true;
        endReached = true;
        needsReload = false;

        delayHandler = new Handler();
    }


    // Maps a list position to an item position
    public final int toPosition(int pos) {
        // Returns the position unchanged, because the header and slot rows are part of the
        // adapter's own positions.
        return (pos);
    }


    /**
     * Inserts null placeholders into items in place. makeSpace first strips every null, the header
     * included, for re-spacing after a layout or rotation change, and the callers then re-add the
     * header. Slots come pos real rows apart, starting at offset: LIST with one column has offset
     * 1 and pos 10, so a 20-item list gets nulls at 1 and 12 and ends with 22 entries.
     * avoidsAtBottom instead continues the adapter's existing spacing for an appended page.
     */
    public final void insertAdSlots(List<FeedItem> items, boolean makeSpace, boolean avoidsAtBottom) {
        // remove nulls if we are making space
        if (makeSpace) {
            Iterator<FeedItem> itr = items.iterator();
            while (itr.hasNext()) {
                FeedItem item = itr.next();
                if (item == null) {
                    itr.remove();
                }
            }
        }

        // The default rhythm puts one slot after every 10 rows, and the first slot after one row
        // per column.
        int pos = 10;

        // get display width and determine number of columns
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float density = getResources().getDisplayMetrics().density;
        float screenWidthDp = metrics.widthPixels / density;

        // calculate columns
        int columns = 1;
        if (getActivity() != null) {
            // The width thresholds are in dp. With baseGutter 0 they are 660 and 980 dp, and
            // either one gives 2 columns, so a 720 dp window uses 2 and a 400 dp one uses 1.
            // configureLayout applies the same rule, so slots line up with its rows.
            if (screenWidthDp >= (640 + (baseGutter * 2) + 20)) {
                columns = 2;
            }
            if (screenWidthDp >= (960 + (baseGutter * 2) + 20)) {
                columns = 2;
            }
        }
        int offset = columns;

        // check preset layouts
        if (module != null) {
            // default layout
            if (TextUtils.isEmpty(module.getLayout())) {
                // An empty layout is written back to the module as the settings default, so every
                // check below sees a concrete name.
                module.setLayout(app.settings.getDefaultLayout());
            }

            // Grid layouts place a slot every 5 grid rows. GRID with one column gives offset 3 and
            // pos 15, while TILE gives offset 2 and pos 10.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                offset = columns * 3;
                pos = offset * 5;

                if (module.getLayout().equals("TILE")) {
                    offset = columns * 2;
                    pos = offset * 5;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // Magazine cards default to one row per column with pos 10. The X2 and X3 variants
                // scale offset by 2 or 3 and set pos to 5 rows of that width.
                offset = columns;
                pos = 10;
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        offset = columns * 2;
                        pos = offset * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        offset = columns * 3;
                        pos = offset * 5;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        offset = columns * 2;
                        pos = offset * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        offset = columns * 3;
                        pos = offset * 5;
                    }
                }
            }
        }

        // insert empty slots
        if (makeSpace || !avoidsAtBottom) {
            if (items != null) {
                // The bound is re-read after each insert, so the list grows as the loop runs. Each
                // step moves past pos real items plus the null just inserted.
                for (int i = offset; i <= items.size(); i += pos + 1) {
                    items.add(i, null);
                }
            }
        } else {
            // start makes the page's first slot land pos+1 after the last slot already in the
            // adapter. Example, LIST with one column: a refreshed adapter of 56 entries (the
            // header, 50 items, and slots at 2, 13, 24, 35 and 46) gives 10 - (53 % 11) = 1. That
            // is adapter position 57, eleven after 46.
            int start = pos - (((mAdapter.getItems().size() - offset - 2) % (pos + 1)));
            if (items != null) {
                for (int i = start; i <= items.size(); i += pos + 1) {
                    items.add(i, null);
                }
            }
        }
    }

    /**
     * Called 500 ms after finishRefreshDelayed. It does nothing if the spinner is not showing.
     */
    private void hideRefreshIndicator() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Wires the options-menu SearchView to the activity's searchable configuration, when the
     * search service exists, and routes query, close and suggestion events to this fragment.
     */
    public final void initSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        final SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }


        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Delays the spinner by 500 ms, so loads that finish sooner never show it. A task that calls
     * finishRefreshDelayed after 300 ms zeroes pendingLoads before the check runs, while one still
     * running at 500 ms turns the spinner on.
     */
    public final void startRefreshIndicator() {
        // count pending loads and show the refresh indicator after a delay
        pendingLoads++;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (pendingLoads > 0) {

                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    /**
     * A single-choice dialog over the sort entries, preselecting the stored index. Choosing an
     * entry saves the index, discards the adapter and detaches it, so the refresh rebuilds the
     * adapter through configureLayout with the sort key taken from the activity.
     */
    public final void showSortDialog() {
        try {
            final CharSequence[] text_entries = getResources().getTextArray(R.array.sortarticleby_entries);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(text_entries, app.settings.getSortIndex(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            app.settings.setSortIndex(which);
                            mAdapter = null;
                            mRecyclerView.setAdapter(null);
                            refreshItems();
                            dialog.dismiss();
                        }
                    });

            builder.show();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Delegates to the sync manager for moduleId with true. Pull-to-refresh on Feed modules uses
     * it.
     */
    public final void markModuleRead() {
        app.syncManager.markModuleRead(moduleId, true);
    }

    public final void togglePlayed(int position) {
        try {
            // Each call starts a fresh task, so rapid taps run several toggles. Positions are
            // adapter positions, which include the header and slots.
            new TogglePlayedTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public final void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public final void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Pairs with registerDownloadReceiver in onResume and is called from onPause.
     */
    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * A warning dialog whose confirm button runs ClearModuleTask, which clears the module's stored
     * items and then leaves the screen. Cancel only dismisses it.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new ClearModuleTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Scans only the visible rows and rebinds a row, with the item as payload, when its download
     * state or percentage, its playing flag or its play state disagrees with the tracker or the
     * app. It reposts itself every second while the fragment has a view.
     */
    public final void updateDownloadProgress() {
        try{

            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager mGridLayoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
            if (mGridLayoutManager == null) {
                return;
            }

            int start = mGridLayoutManager.findFirstVisibleItemPosition();
            int end = mGridLayoutManager.findLastVisibleItemPosition();

            for (int i = start; i <= end; ++i) {
                FeedItem feeditem = mAdapter.getItem(i);
                // Header rows, slot rows and rows without a non-negative id are skipped.
                if (feeditem == null || feeditem.getFeedItemId() == null || feeditem.getFeedItemId() < 0) {
                    continue;
                }

                //change download progress
                if (feeditem.getEnclosureLink() != null && downloadTracker != null) {
                    Download download = downloadTracker.getDownload(feeditem.getMediaUrl());
                    if (download != null) {
                        // Both fields are copied before notifying, so a row is rebound once per
                        // actual change rather than on every tick.
                        if (feeditem.DownloadState != download.state || feeditem.PercentDownloaded != download.getPercentDownloaded()) {
                            feeditem.DownloadState = download.state;
                            feeditem.PercentDownloaded = download.getPercentDownloaded();
                            mAdapter.notifyItemChanged(i, feeditem);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    } else {
                        // With no tracked download the state becomes -1, unless it is already -1
                        // or -2, which avoids repeated rebinds.
                        if (feeditem.DownloadState != -2 && feeditem.DownloadState != -1) {
                            feeditem.DownloadState = -1;
                            mAdapter.notifyItemChanged(i, feeditem);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    }
                }

                // Rebinds when the row's isPlaying flag disagrees with whether its id equals
                // app.playingFeedItemId.
                if ((!feeditem.isPlaying && feeditem.getFeedItemId().equals(app.playingFeedItemId)) ||
                        (feeditem.isPlaying && !feeditem.getFeedItemId().equals(app.playingFeedItemId))) {
                    mAdapter.notifyItemChanged(i, feeditem);
                    ErrorLogger.debug("mAdapter: " + i);
                }
                // Change play progress
                if (feeditem.isPlaying && feeditem.getFeedItemId().equals(app.playingFeedItemId)) {
                    // For the playing row, a difference between the row's playState and
                    // app.playState also triggers a rebind.
                    if (feeditem.playState != app.playState) {
                        mAdapter.notifyItemChanged(i, feeditem);
                        ErrorLogger.debug("mAdapter: " + i);
                    }
                }
            }
        }   catch (Exception ex) { ErrorLogger.logException(ex); }
        // reschedule
        if (getView() != null) {
            // Rescheduling stops once the view is gone. onPause also removes any pending post, and
            // onResume starts the loop again.
            delayHandler.postDelayed(progressUpdater, 1000);
        }
    }


    /**
     * Attaches an endless-scroll listener to the current GridLayoutManager. Its onLoadMore starts
     * a LoadMoreTask only when none exists or the last one is pending or finished, so at most one
     * page load runs at a time. Each call builds a new listener bound to the current layout
     * manager, and when one already existed pageSize is also recomputed from the adapter count.
     */
    public final void setupScrollListener() {
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) mRecyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) mRecyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };


                if (mAdapter != null && mAdapter.getItemCount() > 50L) {
                    pageSize = mAdapter.getItemCount();
                } else {
                    pageSize = 50;
                }
            }
        }
        // Old listeners are removed first, so only the newest listener reacts to scrolling.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Removes decorations from index 0 until none remain, since the count shrinks with each
     * removal.
     */
    public final void clearItemDecorations() {
        while (mRecyclerView.getItemDecorationCount() > 0) {
            mRecyclerView.removeItemDecorationAt(0);
        }

    }

    /**
     * Chooses item layouts and grid geometry from the module's layout name, falling back to the
     * classic list for a null module or an unknown name. createAdapter builds a new ItemAdapter
     * from items. A new GridLayoutManager is built only when none is set or layoutChanged is true,
     * and only then are the saved scroll state, the scroll listener, the click listeners and the
     * optional scroll to the saved item applied. It never attaches the adapter, so callers do that
     * after the empty check.
     */
    public final void configureLayout(boolean createAdapter, List<FeedItem> items, boolean scrollToCurrentItem, boolean layoutChanged) {
        // get display width and determine number of columns
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float density = getResources().getDisplayMetrics().density;
        float screenWidthDp = metrics.widthPixels / density;


        // calculate columns
        Activity activity = getActivity();
        int columns = 1;
        if (activity != null) {
            // This is the same column rule as in insertAdSlots, and the two must agree for slots
            // to line up with rows.
            if (screenWidthDp >= (640 + (baseGutter * 2) + 20)) {
                columns = 2;
            }
            if (screenWidthDp >= (960 + (baseGutter * 2) + 20)) {
                columns = 2;
            }
        }

        // check preset layouts
        if (module != null) {
            // default layout
            if (TextUtils.isEmpty(module.getLayout())) {
                // An empty layout is written back to the module as the settings default, so later
                // calls and insertAdSlots see the same concrete name.
                module.setLayout(app.settings.getDefaultLayout());
            }

            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                // Grids use 3 spans per column (TILE uses 2), so GRID on a 2-column width has 6
                // spans.
                int numColumns = columns * 3;
                int layoutResource = R.layout.feeditem_grid_item_classic_simple;

                if (module.getLayout().equals("GRID_COMPACT")) {
                    layoutResource = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    numColumns = columns * 2;
                    layoutResource = R.layout.feeditem_tile_item_classic_simple;
                }

                if (createAdapter) {
                    // The item margin is 6 dp here, compared with 4 dp for the list and card
                    // layouts. The last argument is the span count plus one.
                    mAdapter = new ItemAdapter(app, items, module, feedsById, modulesById, layoutResource, -1,
                            DisplayUtils.dpToPx(app, 6), true, false,
                            module.getLayout(), mainActivity.getSortKey(), numColumns + 1);
                    mAdapter.setHasStableIds(false);
                }

                // configure layout if needs reset
                if (mRecyclerView.getLayoutManager() == null || layoutChanged) {
                    GridLayoutManager mGridLayoutManager = new GridLayoutManager(app, numColumns);
                    final int maxColumns = numColumns;
                    numColumns /= columns;

                    // View types 0, -1 and -2 take the whole row (all maxColumns spans), and every
                    // other type takes one span. A grid row therefore holds maxColumns ordinary
                    // items.
                    mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int pos) {
                            if (mAdapter == null)
                                return 1;
                            else {
                                switch (mAdapter.getItemViewType(pos)) {
                                    case 0:
                                        return maxColumns;
                                    case -1:
                                        return maxColumns;
                                    case -2:
                                        return maxColumns;
                                    default:
                                        return 1;
                                }
                            }
                        }
                    });

                    // restore saved scroll state
                    if (savedListState != null) {
                        // Saved state is applied once and then cleared, so a later rebuild does
                        // not jump back to it.
                        mGridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }

                    mRecyclerView.setLayoutManager(mGridLayoutManager);

                    setupScrollListener();
                    clearItemDecorations();

                    getHeaderOffset();

                    // add item listeners
                    setItemListeners();

                    if (scrollToCurrentItem) {
                        // Scrolls back maxColumns positions from the saved item, which is one full
                        // grid row.
                        scrollToSavedItem(maxColumns);
                    }
                }
                return;
            } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    // In the light theme this family uses the card background instead of the main
                    // background.
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                int layoutResource = R.layout.feeditem_list_item_classic_rich;
                int layoutResource2 = R.layout.feeditem_list_item_classic_rich_3thumb;

                if (module.getLayout().equals("LIST_RICH")) {
                    layoutResource = R.layout.feeditem_list_item_classic_rich_ex;
                }

                if (createAdapter) {
                    mAdapter = new ItemAdapter(app, items, module, feedsById, modulesById, layoutResource, layoutResource2,
                            DisplayUtils.dpToPx(app, 4), false, true,
                            module.getLayout(), mainActivity.getSortKey(), columns + 1);
                    mAdapter.setHasStableIds(false);
                }

                // configure layout if needs reset
                if (mRecyclerView.getLayoutManager() == null || layoutChanged) {
                    GridLayoutManager mGridLayoutManager = new GridLayoutManager(app, columns);
                    final int maxColumns = columns;
                    mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int pos) {
                            if (mAdapter == null)
                                return 1;
                            else {
                                switch (mAdapter.getItemViewType(pos)) {
                                    case 0:
                                        return maxColumns;
                                    case -1:
                                        return maxColumns;
                                    case -2:
                                        return maxColumns;
                                    default:
                                        return 1;
                                }
                            }
                        }
                    });

                    // restore saved scroll state
                    if (savedListState != null) {
                        mGridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    mRecyclerView.setLayoutManager(mGridLayoutManager);

                    setupScrollListener();
                    clearItemDecorations();
                    getHeaderOffset();

                    // add item listeners
                    setItemListeners();

                    if (scrollToCurrentItem) {
                        // List rows scroll exactly to the saved item, with an offset of 0.
                        scrollToSavedItem(0);
                    }
                }
                return;
            } else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int layoutResource = R.layout.feeditem_list_item_classic_mg_card_light;
                int layoutResource2 = R.layout.feeditem_list_item_classic_mg_card_light;
                int numColumns = columns;

                // FLAT variants use the flat card layouts. X2 and X3 multiply the column count by
                // 2 or 3, and only X3 switches to the x3 card layout.
                if (module.getLayout().contains("FLAT")) {
                    layoutResource = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    layoutResource2 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        numColumns = columns * 2;
                        layoutResource = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        layoutResource2 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        numColumns = columns * 3;
                        layoutResource = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        layoutResource2 = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    }
                } else {
                    layoutResource = R.layout.feeditem_list_item_classic_mg_card_light;
                    layoutResource2 = R.layout.feeditem_list_item_classic_mg_card_light;
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        numColumns = columns * 2;
                        layoutResource = R.layout.feeditem_list_item_classic_mg_card_light;
                        layoutResource2 = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        numColumns = columns * 3;
                        layoutResource = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        layoutResource2 = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    }
                }

                if (createAdapter) {
                    mAdapter = new ItemAdapter(app, items, module, feedsById, modulesById, layoutResource, layoutResource2,
                            DisplayUtils.dpToPx(app, 4), false, false,
                            module.getLayout(), mainActivity.getSortKey(), numColumns + 1);
                    mAdapter.setHasStableIds(false);
                }

                // configure layout if needs reset
                if (mRecyclerView.getLayoutManager() == null || layoutChanged) {
                    GridLayoutManager mGridLayoutManager = new GridLayoutManager(app, numColumns);
                    final int maxColumns = numColumns;
                    numColumns /= columns;
                    mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int pos) {
                            if (mAdapter == null)
                                return 1;
                            else {
                                switch (mAdapter.getItemViewType(pos)) {
                                    case 0:
                                        return maxColumns;
                                    case -1:
                                        return maxColumns;
                                    case -2:
                                        return maxColumns;
                                    default:
                                        return 1;
                                }
                            }
                        }
                    });

                    // restore saved scroll state
                    if (savedListState != null) {
                        mGridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    mRecyclerView.setLayoutManager(mGridLayoutManager);

                    setupScrollListener();
                    clearItemDecorations();
                    getHeaderOffset();

                    // add item listeners
                    setItemListeners();

                    if (scrollToCurrentItem) {
                        // Card layouts scroll to one position before the saved item.
                        scrollToSavedItem(1);
                    }
                }

                return;
            } else if (module.getLayout().equals("CARD_FLAT")) {
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int layoutResource = R.layout.feeditem_list_item_classic_nice_flat_stroke;
                int layoutResource2 = R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb;
                int numColumns = columns;

                if (createAdapter) {
                    mAdapter = new ItemAdapter(app, items, module, feedsById, modulesById, layoutResource, layoutResource2,
                            DisplayUtils.dpToPx(app, 4), false, false,
                            module.getLayout(), mainActivity.getSortKey(), numColumns + 1);
                    mAdapter.setHasStableIds(false);
                }

                // configure layout if needs reset
                if (mRecyclerView.getLayoutManager() == null || layoutChanged) {
                    GridLayoutManager mGridLayoutManager = new GridLayoutManager(app, columns);
                    final int maxColumns = columns;
                    mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int pos) {
                            if (mAdapter == null)
                                return 1;
                            else {
                                switch (mAdapter.getItemViewType(pos)) {
                                    case 0:
                                        return maxColumns;
                                    case -1:
                                        return maxColumns;
                                    case -2:
                                        return maxColumns;
                                    default:
                                        return 1;
                                }
                            }
                        }
                    });

                    // restore saved scroll state
                    if (savedListState != null) {
                        mGridLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    mRecyclerView.setLayoutManager(mGridLayoutManager);

                    setupScrollListener();
                    clearItemDecorations();
                    getHeaderOffset();

                    // add item listeners
                    setItemListeners();

                    if (scrollToCurrentItem) {
                        scrollToSavedItem(1);
                    }
                }
                return;
            }
        }

        // by default use CLASSIC LAYOUT
        if (app.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }

        int layoutResource = R.layout.feeditem_list_item_classic_nice;
        int layoutResource2 = R.layout.feeditem_list_item_classic_nice_3thumb;

        if (createAdapter) {
            String layoutName = "LIST";
            // Without a module the adapter is told the layout is LIST. A module with an unknown
            // name passes that name through unchanged.
            if (module != null) {
                layoutName = module.getLayout();
            }
            mAdapter = new ItemAdapter(app, items, module, feedsById, modulesById, layoutResource, layoutResource2,
                    DisplayUtils.dpToPx(app, 4), false, true,
                    layoutName, mainActivity.getSortKey(), columns + 1);
            mAdapter.setHasStableIds(false);
        }

        // configure layout if needs reset
        if (mRecyclerView.getLayoutManager() == null || layoutChanged) {
            GridLayoutManager mGridLayoutManager = new GridLayoutManager(app, columns);
            final int maxColumns = columns;

            mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int pos) {
                    if (mAdapter == null)
                        return 1;
                    else {
                        switch (mAdapter.getItemViewType(pos)) {
                            case 0:
                                return maxColumns;
                            case -1:
                                return maxColumns;
                            case -2:
                                return maxColumns;
                            default:
                                return 1;
                        }
                    }
                }
            });

            // restore saved scroll state
            if (savedListState != null) {
                mGridLayoutManager.onRestoreInstanceState(savedListState);
                savedListState = null;
            }
            mRecyclerView.setLayoutManager(mGridLayoutManager);

            setupScrollListener();
            clearItemDecorations();
            getHeaderOffset();

            // add item listeners
            setItemListeners();

            if (scrollToCurrentItem) {
                scrollToSavedItem(1);
            }
        }
        return;

    }

    /**
     * A warning dialog. On confirm, DeleteAllTask is given a null list so it collects the view's
     * deletable items itself, and it shows an undo snackbar. onlyRead restricts the deletion to
     * read items.
     */
    public void confirmDeleteAll(boolean onlyRead) {
        try {
            SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            dialog.setContentText(getResources().getString(R.string.confirm_message));
            dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            dialog.setCancelable(true);
            dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new DeleteAllTask(null, true, onlyRead).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Marks the item deleted in memory at once and starts DeleteItemTask with undo. An item
     * already marked deleted is ignored, so repeated taps start only one task.
     */
    public void deleteItemAt(int position) {
        FeedItem item = getItemAt(position);
        if (item == null) {
            return;
        }

        if (!item.getIsDeleted()) {
            // mark item deleted and delete it in the background
            item.setIsDeleted(true);
            new DeleteItemTask(item, true).execute();
        }
    }

    /**
     * Starts a download through the tracker only when none exists for the item's media URL. It
     * passes the item id string, the title, the media URL and "mp4", then shows a snackbar and
     * refreshes the drawer. It returns without action when the manager singleton is null.
     */
    public void downloadItemAt(int position) {
        FeedItem item = getItemAt(position);
        if (item == null) return;

        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = downloadTracker.getDownload(item.getMediaUrl());
        if (download == null) {
            downloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            app.themeManager.applySnackbarTheme(snackbar);
            snackbar.show();

            mainActivity.refreshDrawer();
        }


    }

    /**
     * The app bar's pixel offset: 48 dp in landscape, 56 dp otherwise, plus 46 dp when nested in a
     * parent fragment. For example, portrait inside a parent gives 102 dp. onResume adds it to the
     * swipe spinner offsets.
     */
    public int getHeaderOffset() {
        if (orientationState == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DisplayUtils.dpToPx(app, 48 + 46);
            }
            return DisplayUtils.dpToPx(app, 48);
        } else {
            if (getParentFragment() != null) {
                return DisplayUtils.dpToPx(app, 56 + 46);
            }
            return DisplayUtils.dpToPx(app, 56);
        }
    }

    @Override
    public boolean isItemSelectable() {
        return false;
    }

    public final FeedItem getItemAt(int position) {
        return mAdapter.getItem(position);
    }

    /**
     * Gathers the numeric request ids of all downloads the tracker knows. Long.valueOf throws for
     * a non-numeric id, and ids started by downloadItemAt are item ids.
     */
    public final List<Long> collectDownloadIds() {
        ArrayList<Long> downloadIds = new ArrayList<>();
        for (Map.Entry<Uri, Download> exoDownload : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download download = exoDownload.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null) {
                    downloadIds.add(Long.valueOf(request.id));
                }
            }
        }

        return downloadIds;
    }

    /**
     * Saves the query to recent suggestions and opens a new Search list fragment in the main
     * content frame, on the back stack, carrying moduleId when it is set. It then collapses the
     * search action view and consumes the event.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // add to recent search suggestions
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        // open search item list
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        FeedItemListFragment fragment = new FeedItemListFragment();
        Bundle b = new Bundle();
        b.putString("DisplayType", "Search");
        if (moduleId != null) b.putLong("ModuleId", moduleId);
        b.putString("SearchTerm", query);
        b.putBoolean("HideTabStrip", true);
        fragment.setArguments(b);
        // A retained instance keeps fields such as mAdapter across activity recreation. That is
        // why onActivityCreated checks for an existing adapter before refreshing.
        fragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commit();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Returning false leaves typing to the SearchView's default handling, and nothing is filtered
     * while typing.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Reload callback that asks the activity to sync from the server.
     */
    @Override
    public void onReload() {
        mainActivity.syncFromServer();
    }

    /**
     * Reads SUGGEST_COLUMN_TEXT_1 from the suggestion cursor row at this position.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        String itemWord = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
        return itemWord;
    }

    public final void openModuleOfItem(int position) {
        new OpenModuleTask(position).execute();
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    /**
     * Puts the suggestion into the search box and submits it, which leads to onQueryTextSubmit.
     */
    @Override
    public boolean onSuggestionClick(int position) {
        String itemWord = getSuggestionText(position);
        searchView.setQuery(itemWord, true);
        return true;

    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Zeroes the counter at once, so a delayed start check that is still pending sees no load. The
     * spinner is hidden 500 ms later.
     */
    public final void finishRefreshDelayed() {
        pendingLoads = 0;
        swipeRefresh.postDelayed(
                () -> {
                    hideRefreshIndicator();
                }, 500);
    }

    @Override
    public void onRefresh() {
        // The spinner is forced off after one second, whatever the refresh does.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // refresh items
        refreshItems();

        // if not preview mode
        if (displayType != DisplayType.Preview) {
            // fire mark all read or sync
            if (module != null && module.getType().equals("Feed")) {
                // Pull-to-refresh outside preview calls markModuleRead for a Feed module.
                // Otherwise a sync of all modules starts only when the sync state is 0, and the
                // same toast appears in both non-Feed cases.
                markModuleRead();
            } else if (app.getSyncState() == 0) {
                Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();
                app.syncManager.syncModules(true);
            } else {
                Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Finds the views and parses the arguments into displayType and its parameters. It restores
     * the pause flags, then either starts the first refresh or, for a retained instance that
     * already has an adapter, reapplies the layout and the empty state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View layout = getView();
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);

            // get controls
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            mEmptyView = (TextView) layout.findViewById(R.id.empty);
            if (app.themeManager.isDarkTheme()) {
                mEmptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                mEmptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }
            mRecyclerView = (ObservableRecyclerView) layout.findViewById(R.id.feeditem_recycler);
            mRecyclerView.setHasFixedSize(true);

            mRecyclerView.setScrollViewCallbacks(this);
            mRecyclerView.setVerticalFadingEdgeEnabled(false);
            // Uses the app-wide recycled view pool, so row views can be reused across lists that
            // share it.
            mRecyclerView.setRecycledViewPool(app.recycledViewPool);

            swipeRefresh = (MultiSwipeRefreshLayout) layout.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);

            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            // get module id or search param
            Bundle b = getArguments();
            if (b != null && b.containsKey("DisplayType")) {
                String type = b.getString("DisplayType");
                // Bundle.getLong returns 0 when ModuleId is absent, so moduleId is non-null for
                // every argument-driven view, including a Search opened without a module.
                moduleId = b.getLong("ModuleId");

                if (type.equals("Module")) {
                    displayType = DisplayType.Module;
                } else if (type.equals("Search")) {
                    displayType = DisplayType.Search;
                    searchTerm = b.getString("SearchTerm");
                } else if (type.equals("FeedQuery")) {
                    displayType = DisplayType.FeedQuery;
                } else if (type.equals("Feed")) {
                    // A Feed argument uses the same Module view as a Module argument.
                    displayType = DisplayType.Module;
                } else if (type.equals("FeedGroup")) {
                    displayType = DisplayType.FeedGroup;
                } else if (type.equals("Preview")) {
                    displayType = DisplayType.Preview;
                    previewLink = b.getString("PreviewLink");
                    previewTitle = b.getString("PreviewTitle");
                    previewImages = b.getStringArrayList("PreviewImages");
                } else if (type.equals("Download")) {
                    displayType = DisplayType.Download;
                } else if (type.equals("Media")) {
                    displayType = DisplayType.Media;
                }
            } else {
                // Without a DisplayType argument the fragment shows all items and leaves moduleId
                // null.
                displayType = DisplayType.All;
            }

            // check hide tab strip
            if (b != null && b.containsKey("HideTabStrip")) {
                hideTabStrip = b.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            // hide tabs and swipe if needs
            if (hideTabStrip) {
                mainActivity.setTabsVisibility(View.GONE);
            }

            // show action bar except is list is hosted in host fragment
            if (!(getParentFragment() instanceof FeedListHost)) {
                mainActivity.showActionBar();
            }

            // restore scrolling state
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
                boolean pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
                this.pauseOnScroll = pauseOnScroll;
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
                boolean pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
                this.pauseOnFling = pauseOnFling;
            }

            // track screen
            app.screenTracker.trackScreen("FeedArticleList");

            // save orientation state
            orientationState = getActivity().getResources().getConfiguration().orientation;

            // refresh feeds
            if (mAdapter == null) {
                // First creation: the refresh task builds the adapter and the layout.
                refreshItems();
            } else {
                // repopulate
                configureLayout(false, null, false, false);
                if (mAdapter.getItemCount() == 1) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    if (mRecyclerView.getAdapter() == null) {
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
            }

            // reload this module on return to this fragment
            needsReload = false;

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    /**
     * The hosting activity must implement ItemListener. Otherwise the attach fails with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (ItemListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Reapplies the theme and remembers the first fully visible item. On a real orientation change
     * it saves and detaches the layout manager and re-spaces the slots for the new column count,
     * so configureLayout builds a new manager. Without an orientation change, configureLayout
     * keeps the existing one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ThemeHelper.applyTheme(getActivity());

            // get current item
            if (mRecyclerView.getLayoutManager() != null && mAdapter != null) {
                GridLayoutManager mGridLayoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
                FeedItem item = mAdapter.getItem(mGridLayoutManager.findFirstCompletelyVisibleItemPosition());
                if (item != null) {
                    lastFeedItemId = item.getFeedItemId();
                }
            }

            // determine orientation change
            int newOrientation = newConfig.orientation;
            if (newOrientation != orientationState) {
                orientationState = newOrientation;

                // free layout manager and reset or recall
                if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
                    savedListState = mRecyclerView.getLayoutManager().onSaveInstanceState();
                }
                mRecyclerView.setLayoutManager(null);

                // makeSpace strips all nulls and re-inserts slots for the new geometry, then the
                // header is restored at index 0. The adapter's list object is changed in place.
                if (mAdapter != null && mAdapter.getItems() != null && !app.isReadOnly) {
                    List<FeedItem> items = mAdapter.getItems();
                    insertAdSlots(items, true, false);
                    items.add(0, null);
                }
            }

            // reconfigure layout
            configureLayout(false, null, false, false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Handles the context menu: star, read, played and delete map to the same helpers as the
     * bottom sheet. A failure falls through to the superclass result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        try {
            int pos = toPosition(info.position);
            if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(pos);
            } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(pos);
            } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(pos);
            } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItemAt(pos);

            } else {
                return super.onContextItemSelected(menuItem);
            }

            return true;
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Caches the application context and the activity, loads the settings, and sizes the grid.
     * itemWidth is 150 dp on tablets and 130 dp otherwise, baseGutter is 0 dp and gridGutter is 2
     * dp.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = ((MainActivity) getActivity());
        pageIndex = 0;
        endReached = false;
        this.lastFeedItemId = null;
        setHasOptionsMenu(true);
        app.settings.load();

        itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                app.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130,
                app.getResources().getDisplayMetrics()
        );
        baseGutter = DisplayUtils.dpToPx(app, 0);
        gridGutter = DisplayUtils.dpToPx(app, 2);
    }

    /**
     * Titles the menu with the item's title and hides delete when the item's feed metadata sets
     * IsAllowDelete false. Items without metadata keep delete visible.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = toPosition(info.position);
            FeedItem item = getItemAt(position);
            if (item == null) { return; }

            if (item.getTitle() != null) {
                menu.setHeaderTitle(item.getTitle());
            }

            MetadataModuleFeed mfeed = app.metadataCache.feedMetadata.get(item.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteMenu = menu.findItem(R.id.feeditem_context_menu_delete);
            if (mfeed != null) {
                deleteMenu.setVisible(mfeed.IsAllowDelete);
            } else {
                deleteMenu.setVisible(true);
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

    }

    /**
     * Inflates the list menu, shows search when search mode is 1, wires the SearchView, and tints
     * the magnifier white or grey600 depending on which text color contrasts with the action bar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (app.settings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            initSearchView();

            if (ColorUtils.getContrastTextColor(app.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(app, searchMenuItem, R.color.white);
            }else {

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(app, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (mRecyclerView != null) {
                mRecyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onLowMemory() {
        app.clearMemory();
        super.onLowMemory();
    }

    /**
     * The hide-read and show-read items flip the setting and refresh. Both delete-all items go
     * through confirmDeleteAll. Every branch still returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_hide_read:
                app.settings.setHideRead(true);
                refreshItems();
                break;
            case R.id.menu_show_read:
                app.settings.setHideRead(false);
                refreshItems();
                break;
            case R.id.menu_mark_all_read:
                markAllRead();
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_search: {
                getActivity().onSearchRequested();
                break;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes onResume: deactivates the adapter, unregisters the receiver, stops the progress loop
     * and removes the bottom-sheet callback. It also saves the scroll state and sets needsReload
     * for the next resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mAdapter != null) {
            mAdapter.setActive(false);
        }


        unregisterDownloadReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // save scroll state
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
            savedListState = mRecyclerView.getLayoutManager().onSaveInstanceState();
        }
        needsReload = true;

        //stop ui handler
        delayHandler.removeCallbacksAndMessages(null);


        BottomSheetBehavior behavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        ((BottomSheetBehaviorEx) behavior).removeBottomSheetCallback(sheetCallback);
    }

    /**
     * Preview hides the read toggles, search, mark-all, both delete-all items, sort and
     * unsubscribe. Otherwise the read toggles, delete-all and layout switching follow the app
     * metadata settings, unsubscribe stays hidden, and layout also needs a moduleId.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showReadMenu = menu.findItem(R.id.menu_show_read);
        MenuItem hideReadMenu = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribeMenu = menu.findItem(R.id.menu_unsubscribe);
        MenuItem searchMenu = menu.findItem(R.id.menu_search);
        MenuItem markAllReadMenu = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAllMenu = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllReadMenu = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortByMenu = menu.findItem(R.id.menu_sortby);
        MenuItem layoutMenu = menu.findItem(R.id.menu_layout);

        // hide routines for preview
        if (displayType == DisplayType.Preview) {
            showReadMenu.setVisible(false);
            hideReadMenu.setVisible(false);
            searchMenu.setVisible(false);
            markAllReadMenu.setVisible(false);
            deleteAllMenu.setVisible(false);
            deleteAllReadMenu.setVisible(false);
            sortByMenu.setVisible(false);
            unsubscribeMenu.setVisible(false);
        } else {
            showReadMenu.setEnabled(true);
            hideReadMenu.setEnabled(true);

            // Only the opposite of the current hide-read state is offered.
            if (app.settings.isHideRead()) {
                showReadMenu.setVisible(true);
                hideReadMenu.setVisible(false);
            } else {
                showReadMenu.setVisible(false);
                hideReadMenu.setVisible(true);
            }

            if (!app.metadata.MetadataSetting.IsAllowHideRead) {
                showReadMenu.setVisible(false);
                hideReadMenu.setVisible(false);
            }

            if (!app.metadata.MetadataSetting.IsAllowDelete) {
                deleteAllMenu.setVisible(false);
                deleteAllReadMenu.setVisible(false);
            }

            unsubscribeMenu.setVisible(false);

            layoutMenu.setVisible(moduleId != null);

            if (!app.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layoutMenu.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registers with the activity, reactivates the adapter, sets up the app-bar search box and
     * registers the update receiver. It also handles an orientation change while paused, reloads
     * item states after a pause, restarts the one-second progress loop and adjusts the spinner
     * offset.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainActivity.registerFragment(this);
        if (mAdapter != null) {
            mAdapter.setActive(true);
        }

        if (app.settings.isHideRead()) {
            Toast.makeText(app, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);
        appBarLayout.setExpanded(true);
        if (mainActivity.isSearchVisible()) {
            mainActivity.showSearchBar(null, false);
        }

        appBarSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);
        // Inside a TabbedFragment or in preview, the app-bar search box is hidden. Otherwise
        // search mode 2 shows it, and a tap expands the menu's search view.
        if (getParentFragment() instanceof TabbedFragment || displayType == DisplayType.Preview) {
            appBarSearch.setVisibility(View.GONE);
        } else if (appBarSearch != null) {
            appBarSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if (app.settings.getSearchMode() == 2) {
                appBarSearch.setVisibility(View.VISIBLE);

            } else {
                appBarSearch.setVisibility(View.GONE);
            }
        }

        registerDownloadReceiver();

        app.screenTracker.setCurrentScreen(ScreenName.FeedArticleView);

        // check orientation and reconfigure
        if (orientationState != getActivity().getResources().getConfiguration().orientation) {
            if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
                savedListState = mRecyclerView.getLayoutManager().onSaveInstanceState();
            }
            configureLayout(false, null, false, false);
            // The stored orientation is updated after configureLayout, so the next resume compares
            // against the new value.
            orientationState = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // needsReload is set only by onPause, so this runs on each return after a pause, not on
        // the first display.
        if (needsReload) {
            reloadItemStates();
            needsReload = false;
        }


        BottomSheetBehavior behavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        ((BottomSheetBehaviorEx) behavior).addBottomSheetCallback(sheetCallback);


        delayHandler.postDelayed(progressUpdater, 1000);

        int distance = getResources().
                getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);

        int largeDistance = getResources().
                getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

        int xOffset = getHeaderOffset();
        // The spinner's start and end offsets are pushed below the app bar by getHeaderOffset.
        swipeRefresh.setProgressViewOffset(false, distance + xOffset, largeDistance + xOffset);

        if (!app.isReadOnly) {
            mainActivity.refreshDrawer();
        }
    }

    /**
     * Stores the pause flags and the layout manager state under LIST_STATE_KEY.
     * onViewStateRestored reads that key back into savedListState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // remember scrolling state
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);

        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
            savedListState = mRecyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", savedListState);
        }


    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            savedListState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * A gesture that ends scrolling UP hides the bottom nav bar and pauses the player, and DOWN
     * shows the bar and resumes the player. Each acts only when the bar's visibility would change.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            // hide nav bar
            if (mainActivity.isBottomNavVisible()) {
                mainActivity.hideNavBar(null);
                app.player.pause();

            }

        } else if (scrollState == ScrollState.DOWN) {
            // show nav bar
            if (!mainActivity.isBottomNavVisible()) {
                mainActivity.showNavBar(null);
                app.player.resume();

            }
        }
    }

    // Mark All feeditems As Read of current module
    public void markAllRead() {
        // The shared click listener starts the task only for the positive button. With
        // isConfirmMarkAll off, the task starts without a dialog, and the task deletes stored
        // items for the view.
        try {

            // build dialog
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        // mark all read async
                        new MarkAllReadTask().execute();
                    }
                }
            };

            // check if user wants to confirm
            if (app.settings.isConfirmMarkAll()) {
                // show dialog
                new MaterialAlertDialogBuilder(getActivity()).setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), listener)
                        .setNegativeButton(getString(R.string.cancel), listener).show();
            } else {
                // mark all read async
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Stores the new layout on the module and re-spaces the current list for it when the app is
     * not read-only. It then drops the adapter and layout manager and rebuilds both with
     * layoutChanged true before the usual empty check.
     */
    @Override
    public void onItemsChanged(String layout) {
        module.setLayout(layout);
        List<FeedItem> items = mAdapter.getItems();
        if (!app.isReadOnly) {
            insertAdSlots(items, true, false);
            items.add(0, null);
        }
        mRecyclerView.setAdapter(null);
        mRecyclerView.setLayoutManager(null);

        configureLayout(true, items, false, true);
        if (mAdapter.getItemCount() == 1) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(mAdapter);
            }
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    // Scroll list to the saved item
    public final void scrollToSavedItem(int offset) {
        // Scans every row for lastFeedItemId and scrolls to i - offset for each match, so the last
        // match wins. lastFeedItemId is cleared in finally, so it is used at most once even when
        // nothing matches. Example: a saved item at position 7 in a 3-span grid scrolls to
        // position 4.
        try {
            if (this.lastFeedItemId != null && mAdapter != null) {
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    FeedItem item = mAdapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(this.lastFeedItemId)) {
                        mRecyclerView.getLayoutManager().scrollToPosition(i - offset);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } finally {
            this.lastFeedItemId = null;
        }


    }

    /**
     * Update broadcasts reload the list only while the fragment is visible.
     */
    @Override
    public void onReceive(Intent intent) {
        try {
            if (isVisible()) {
                refreshItems();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    // Open feeditem of feed clicked
    public final void openItemList(int pos) {

        // Passes the adapter's live list, nulls included, and the raw click position.
        listener.openItemList(
                mAdapter.getItems(),
                module, displayType, searchTerm,
                this.pageIndex, this.endReached,
                pos, moduleId);
    }

    // Shows the item menu
    public final void showItemMenu(final int rawPosition) {
        // There is no item menu without a module, or in preview.
        if (module == null) {
            return;
        }

        if (displayType == DisplayType.Preview) {
            return;
        }

        int pos = toPosition(rawPosition);
        final FeedItem item = getItemAt(pos);
        if (item == null) {
            return;
        }


        MetadataModuleFeed mfeed = app.metadataCache.feedMetadata.get(item.getFeed().getFeedId());

        // The bottom sheet's dark or light style follows the current theme.
        int theme = R.style.BottomSheetDialogDark;
        if (app.themeManager.isDarkTheme()) {
            theme = R.style.BottomSheetDialogDark;
        } else {
            theme = R.style.BottomSheetDialogLight;
        }

        ThemedDialog dialog = new ThemedDialog(getActivity(), theme);
        MenuSheetView bottomSheet = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                // close sheet
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }


                // Actions use the raw position, and each toggle resolves it to an item again when
                // its task starts.
                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(rawPosition);
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(rawPosition);
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openModuleOfItem(rawPosition);
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(rawPosition);
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItemAt(rawPosition);
                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadItemAt(rawPosition);
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    // The download management entries call the player with the item, then rebind
                    // its row.
                    app.player.removeDownload(item);
                    mAdapter.updateItem(item);
                } else if (menuItem.getItemId() == R.id.menu_resume) {
                    app.player.resumeDownload(item);
                    mAdapter.updateItem(item);
                } else if (menuItem.getItemId() == R.id.menu_pause) {
                    app.player.pauseDownload(item);
                    mAdapter.updateItem(item);
                }
                return true;
            }
        }, app.themeManager.isDarkTheme());
        // Entry ids are collected from the feed's rules, the module type and the download state,
        // then handed to inflateMenu together with the menu resource.
        List<Integer> visibles = new ArrayList<Integer>();

        // Delete is added when an item's feed metadata exists and either that entry or the global
        // setting forbids deletion.
        if (mfeed != null && (!mfeed.IsAllowDelete || !app.metadata.MetadataSetting.IsAllowDelete)) {
            visibles.add(R.id.feeditem_context_menu_delete);
        }

        // The go-to-channel entry is added unless the module is a FeedQuery or a FeedGroup.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            visibles.add(R.id.feeditem_context_menu_goto_channel);
        }
        // download entries depend on the download state

        if (item.getEnclosureLink() != null) {
            // Without a download manager the method returns before the sheet is shown.
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(item.getMediaUrl());
            // The entries added depend on whether a download exists for the media URL and, if one
            // does, on its numeric state.
            if (download == null) {
                visibles.add(R.id.menu_resume);
                visibles.add(R.id.menu_pause);
                visibles.add(R.id.menu_delete);
            } else {
                visibles.add(R.id.menu_media_download);
                if (download.state == 2) {
                    visibles.add(R.id.menu_resume);
                }
                if (download.state == 4 || download.state == 1 || download.state == 0) {
                    visibles.add(R.id.menu_pause);
                }
                if (download.state == 3) {
                    visibles.add(R.id.menu_resume);
                    visibles.add(R.id.menu_pause);
                }
            }
        } else {
            // Items without an enclosure add every download entry plus toggle-played.
            visibles.add(R.id.menu_resume);
            visibles.add(R.id.menu_pause);
            visibles.add(R.id.menu_delete);
            visibles.add(R.id.menu_media_download);
            visibles.add(R.id.feeditem_context_menu_toggle_played);
        }
        boolean hideDownload = false;
        // hideDownload is false only for an enclosure that has no existing download. In every
        // other case menu_download is added.
        if (item.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(item.getMediaUrl());
            if (download == null) {
                hideDownload = false;
            } else {
                hideDownload = true;
            }
        } else {
            hideDownload = true;
        }


        if (hideDownload) {
            visibles.add(R.id.menu_download);
        }

        // When podcast downloads are disallowed, all download-management entries are added
        // whatever the state.
        if (!app.metadata.MetadataSetting.IsAllowPodcastDownload) {
            visibles.add(R.id.menu_resume);
            visibles.add(R.id.menu_pause);
            visibles.add(R.id.menu_delete);
            visibles.add(R.id.menu_media_download);
        }

        bottomSheet.inflateMenu(R.menu.feeditem_context_menu, visibles);
        if (app.themeManager.isDarkTheme()) {
            bottomSheet.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            bottomSheet.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // When shown, the sheet skips the collapsed state and opens fully expanded.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.setContentView(bottomSheet);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Opens the layout picker with the current module, moduleId and this fragment set as its
     * listener.
     */
    public final void showLayoutDialog() {
        LayoutDialogFragment fragment = LayoutDialogFragment.newInstance();
        fragment.moduleId = moduleId;
        fragment.module = module;
        fragment.listener = this;
        fragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        fragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
    }

    // refresh items
    public void refreshItems() {
        try {
            // Starts a RefreshItemsTask unless one exists that has not finished. The task clears
            // refreshTask itself when it is done.
            if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.Status.FINISHED) {
                refreshTask = new RefreshItemsTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public void reloadItemStates() {
        try {
            // Same single-instance guard for state reloads: the task clears reloadStatesTask when
            // it is done.
            if (reloadStatesTask == null || reloadStatesTask.getStatus() == BackgroundTask.Status.FINISHED) {
                reloadStatesTask = new ReloadItemStatesTask();
                reloadStatesTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Sets the activity title only once onResume has looked up the app-bar search view. The search
     * term comes first, then the preview title, then the formatted module name.
     */
    public void updateTitle() {
        try {
            if (appBarSearch != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setTitle(previewTitle);
                } else {
                    if (module != null) {
                        String name = StringFormatter.format(app, module.getName());
                        mainActivity.setTitle(name);
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions without a message are not logged.
            if (e.getMessage() != null) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * A new UpdateReceiver is created on each resume, with this fragment passed as its callback,
     * and registered for app.ACTION_UPDATE.
     */
    public final void registerDownloadReceiver() {
        downloadReceiver = new UpdateReceiver(this);
        IntentFilter intentFilter = new IntentFilter(app.ACTION_UPDATE);
        getActivity().registerReceiver(downloadReceiver, intentFilter);
    }

    // Set click listeners on items
    public final void setItemListeners() {
        // A click opens the item list at that position, and a long click shows the item menu and
        // consumes the event.
        RecyclerItemClickSupport.of(mRecyclerView).setOnItemClickListener((recyclerView, position, v) -> onItemClicked(recyclerView, position, v));
        RecyclerItemClickSupport.of(mRecyclerView).setOnItemLongClickListener((recyclerView, position, v) -> onItemLongClicked(recyclerView, position, v));
    }

    // Click: open the item list at this position
    private void onItemClicked(RecyclerView parent, int position, View view) {
        openItemList(position);
    }

    // Long click: show the item menu
    private boolean onItemLongClicked(RecyclerView parent, int position, View view) {
        showItemMenu(position);
        return true;
    }

}
