/*
 * Builds its RecyclerView in code, routes row taps through RecyclerItemClickSupport and fills the
 * list with refresh. refresh reads the data store on a background task and hands the rows over on
 * completion. The first refresh creates the ModuleListAdapter, and later refreshes update it in
 * place. The receiver is registered only between onResume and onPause, so broadcast-driven
 * refreshes happen only while the fragment is resumed.
 */
package app.feed.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.core.common.BackgroundTask;
import app.explore.list.ModuleListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The module list of the main screen's drawer, each module with its unread count; a tap opens it.
 * It reloads whenever a sync or a store change is broadcast.
 */
public class HomeFragment extends Fragment {
    public RecyclerView list;
    public ModuleListAdapter adapter;
    /**
     * Any ACTION_UPDATE broadcast, whatever it carries, triggers a full refresh.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /**
     * A row is either the single header (header true, other fields unset) or a module with its id,
     * name, unread badge and feed images.
     */
    public static class ModuleItem {
        public Long id;
        public boolean header;
        public String title;
        public String badgeText;
        public List<String> imageUrls;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // Header taps are ignored. Other rows look up their module by id and ask the host to open
        // it, so the host activity must be a MainActivity.
        RecyclerItemClickSupport.of(list).setOnItemClickListener((recyclerView, position, v) -> {
            ModuleItem item = adapter.getItem(position);
            if (item.header) return;
            Module module = ((ApplicationContext) requireActivity().getApplicationContext()).dataStore.getModule(item.id);
            ((MainActivity) requireActivity()).openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
        });
        // The first load starts as soon as the view exists, before the receiver is registered in
        // onResume.
        refresh();
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so each resume registers the receiver once.
        requireActivity().registerReceiver(updateReceiver, new IntentFilter(ApplicationContext.ACTION_UPDATE));
    }

    @Override
    public void onPause() {
        super.onPause();
        requireActivity().unregisterReceiver(updateReceiver);
    }

    /** Reloads the modules and their unread counts. */
    public void refresh() {
        ApplicationContext app = (ApplicationContext) requireActivity().getApplicationContext();
        new BackgroundTask<Void, Void, List<ModuleItem>>() {
            @Override
            protected List<ModuleItem> doInBackground(Void... params) {
                Map<Long, Integer> unread = app.dataStore.getUnreadCounts();
                List<Feed> feeds = app.dataStore.getAllFeeds();
                List<ModuleItem> items = new ArrayList<>();
                // The list always starts with one header row, so module rows begin at position 1.
                ModuleItem header = new ModuleItem();
                header.header = true;
                items.add(header);
                for (Module module : app.dataStore.getAllModules()) {
                    ModuleItem item = new ModuleItem();
                    item.id = module.getModuleId();
                    item.title = module.getName();
                    Integer count = unread.get(module.getModuleId());
                    // Modules missing from the unread map or at zero get no badge: 3 unread gives
                    // "3", and 0 gives null.
                    item.badgeText = count != null && count > 0 ? String.valueOf(count) : null;
                    item.imageUrls = new ArrayList<>();
                    // A module collects the image links of its feeds that have one, in feed order.
                    // A module with no such feed gets an empty list, not null.
                    for (Feed feed : feeds) {
                        if (feed.getModuleId() == module.getModuleId() && feed.getImageLink() != null) item.imageUrls.add(feed.getImageLink());
                    }
                    items.add(item);
                }
                return items;
            }

            @Override
            protected void onPostExecute(List<ModuleItem> items) {
                // The task can finish after the fragment is detached, and then the list and
                // adapter are left untouched.
                if (!isAdded()) return;
                if (adapter == null) {
                    adapter = new ModuleListAdapter(app, items, R.layout.home_list_item, false);
                    adapter.setHasStableIds(true);
                    list.setAdapter(adapter);
                } else {
                    adapter.updateItems(items);
                }
            }
        }.execute();
    }
}
