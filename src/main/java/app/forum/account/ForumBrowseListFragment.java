/*
 * Shows one list whose rows mix Integer string resource ids, for the section rows, with Forum
 * objects, both drawn by one adapter. onCreateView reads the module id and the parent fragment's
 * forum id, builds the list and calls load(). load() filters the module's forums on a background
 * thread and refills rows on the main thread. A tap goes to open(), which picks the screen and its
 * arguments from the row's kind and, for a section, its position.
 */
package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.config.Constants.DisplayMode;
import app.core.common.BackgroundTask;
import app.core.data.forum.ForumData;
import app.core.util.ErrorLogger;
import app.data.model.Forum;

import java.util.ArrayList;
import java.util.List;

/**
 * The forum module's home list (argument "ModuleId"): its sections (Timeline, Unread, Subscribed,
 * Participated, Account), then its forums; or, when its parent fragment was given a "ForumId",
 * that forum's sub-forums. A row opens its list on the parent's child back stack.
 */
public class ForumBrowseListFragment extends Fragment {
    /**
     * Index for index with SECTION_TITLES; the null entry marks the Account row, which opens the
     * account screen instead of a topic list.
     */
    private static final DisplayMode[] SECTIONS = {DisplayMode.Timeline, DisplayMode.Unread, DisplayMode.Subscribed, DisplayMode.Participated, null};
    private static final int[] SECTION_TITLES = {R.string.timeline, R.string.unread, R.string.subscribed, R.string.participated, R.string.account};

    public ListView list;
    /**
     * The adapter wraps this same list, so load() refills it in place and only has to notify.
     */
    public final List<Object> rows = new ArrayList<>();
    private long moduleId;
    private String parentId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments and parent fragment are used unchecked, so both must exist; a null ForumId in
        // the parent's arguments means the top level.
        moduleId = getArguments().getLong("ModuleId");
        parentId = getParentFragment().getArguments().getString("ForumId");
        list = new ListView(inflater.getContext());
        list.setBackgroundResource(R.color.card_background_light);
        // Its drags scroll the main window's toolbar away, as the feed list's do.
        list.setNestedScrollingEnabled(true);
        list.setAdapter(new ArrayAdapter<Object>(inflater.getContext(), R.layout.forum_browse_item_card_light, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused; both views are set on every call, so nothing from its
                // earlier item remains.
                View row = convertView != null ? convertView : inflater.inflate(R.layout.forum_browse_item_card_light, parent, false);
                Object item = getItem(position);
                ((TextView) row.findViewById(R.id.title)).setText(item instanceof Forum ? ((Forum) item).name : getString((Integer) item));
                ((ImageView) row.findViewById(R.id.icon)).setImageResource(item instanceof Forum ? R.drawable.message_text_outline : R.drawable.account_outline);
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> open(rows.get(position)));
        load();
        return list;
    }

    private void load() {
        ApplicationContext app = (ApplicationContext) requireActivity().getApplicationContext();
        new BackgroundTask<Void, Void, List<Forum>>() {
            @Override
            protected List<Forum> doInBackground(Void... params) {
                List<Forum> forums = new ArrayList<>();
                try {
                    for (Forum forum : app.forumManager.getForums(moduleId)) {
                        // At the top level every forum that is not a category is listed, whatever
                        // its parent; below it, only the direct children of parentId, categories
                        // included.
                        if (parentId == null ? !forum.isCategory : parentId.equals(forum.parentId)) forums.add(forum);
                    }
                } catch (Exception ex) {
                    // Forums gathered before the error are still returned and shown.
                    ErrorLogger.logException(ex);
                }
                return forums;
            }

            @Override
            protected void onPostExecute(List<Forum> forums) {
                rows.clear();
                if (parentId == null) {
                    // Section titles come first, so a section row's position equals its index in
                    // SECTIONS.
                    for (int title : SECTION_TITLES) rows.add(title);
                }
                rows.addAll(forums);
                if (list != null) ((ArrayAdapter<?>) list.getAdapter()).notifyDataSetChanged();
            }
        }.execute();
    }

    private void open(Object row) {
        Fragment fragment;
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        if (row instanceof Forum) {
            fragment = new ForumTopicFragment();
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            args.putString("ARG_FORUM_ID", ((Forum) row).id);
        } else {
            // Found by equality on the resource id, which differs for each section: e.g. tapping
            // Unread gives index 1 and an Unread topic list.
            DisplayMode mode = SECTIONS[rows.indexOf(row)];
            if (mode == null) {
                fragment = new ForumAccountFragment();
            } else {
                fragment = new ForumTopicFragment();
                args.putSerializable("ARG_DISPLAY_MODE", mode);
                ForumData forum = ((ApplicationContext) requireActivity().getApplicationContext()).forumManager.getForum(moduleId);
                // Without a signed-in user the section list gets no user name or id.
                if (forum.user != null) {
                    args.putString("ARG_USER_NAME", forum.user.userName);
                    args.putString("ARG_USER_ID", forum.user.userId);
                }
            }
        }
        fragment.setArguments(args);
        // The parent's child manager keeps these screens and their back stack inside the parent;
        // the tag lets MainActivity reach an account screen shown here.
        FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
        ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
        ft.addToBackStack(null);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }
}
