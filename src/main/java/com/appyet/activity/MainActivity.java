/*
 * Sets up the toolbar, drawer toggle, bottom-bar buttons and drawer fragment. On a fresh start it
 * fills the content frame from the launch extras or the first stored module, and starts one sync
 * once attached to the window. Every content screen goes into main_content_frame under the tag
 * ContentFrameFragment, which onActivityResult uses to reach a forum's account screen. Child
 * fragments call back in to hide or show the toolbar, bottom bar and search bar, to refresh the
 * drawer or menu, and to claim the back button through setFragmentCallback.
 */
package com.appyet.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.forum.ForumScreenActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.config.Constants.DisplayType;
import app.core.callback.FragmentCallback;
import app.feed.helper.ThemeHelper;
import app.feed.list.FeedItemListFragment;
import app.feed.list.HomeFragment;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseFragment;
import app.forum.account.ForumTopicFragment;

import java.util.List;

/**
 * The launcher activity: the toolbar, the content frame the lists open in, the drawer with the
 * module list and the bottom bar. Started with a DisplayType in its extras it opens that list,
 * otherwise the first module.
 */
public class MainActivity extends AppCompatActivity implements FeedItemListFragment.ItemListener,
        ForumTopicFragment.ForumSelectionListener {
    public Fragment currentFragment;
    /**
     * Asked first on back; null until a fragment sets one.
     */
    private FragmentCallback fragmentCallback;
    private HomeFragment homeFragment;
    private DrawerLayout drawer;
    private View bottomNav;
    private View appBarSearch;
    /**
     * True only after a fresh start, not after a recreation; onAttachedToWindow clears it so the
     * start's sync runs once.
     */
    private boolean syncAtStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ThemeHelper.applyTheme(this);
        drawer = findViewById(R.id.drawer_layout);
        // The two strings label the toggle for accessibility; syncState makes the toolbar icon
        // match the drawer's state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.open, R.string.close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        bottomNav = findViewById(R.id.bottom_nav);
        appBarSearch = findViewById(R.id.app_bar_search);
        ((ApplicationContext) getApplicationContext()).scrollOverlay.register(bottomNav);
        // A list without arguments shows all items.
        findViewById(R.id.nav_all).setOnClickListener(v -> openList(null));
        findViewById(R.id.nav_downloads).setOnClickListener(v -> openList(DisplayType.Download));

        homeFragment = new HomeFragment();
        // The drawer's module list is placed anew on every create, recreations included.
        getSupportFragmentManager().beginTransaction().replace(R.id.drawer_frame, homeFragment).commit();

        // After a recreation the fragment manager restores the content fragment, so content is
        // chosen only on a fresh start.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // All launch extras become the list's arguments, DisplayType among them.
            if (extras != null && extras.containsKey("DisplayType")) {
                FeedItemListFragment fragment = new FeedItemListFragment();
                fragment.setArguments(extras);
                getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment, "ContentFrameFragment").commit();
            } else {
                List<Module> modules = ((ApplicationContext) getApplicationContext()).dataStore.getAllModules();
                if (!modules.isEmpty()) {
                    Module first = modules.get(0);
                    // Not on the back stack, so back from this first list leaves the activity;
                    // with no modules the frame stays empty.
                    openModule(first.getType(), first.getModuleId(), first.getGuid(), false, false);
                }
            }
        }
        syncAtStart = savedInstanceState == null;
    }

    /** The start's sync runs once the window shows the lists, so they hear when it is done. */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (syncAtStart) {
            syncAtStart = false;
            syncFromServer();
        }
    }

    /**
     * Brings the feeds' new items into the store, unless a sync is running.
     */
    public void syncFromServer() {
        ApplicationContext app = (ApplicationContext) getApplicationContext();
        // Only with sync state 0 is a sync started; with any other state the call does nothing.
        if (app.getSyncState() == 0) {
            app.syncManager.syncModules(false);
        }
    }

    /**
     * Opens the module's list in the content frame, on the back stack when asked.
     */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean closeDrawer) {
        Fragment fragment;
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        // The four feed-backed types share one list, told apart by the DisplayType string; only
        // Forum modules set the title here.
        if (type.equals("Feed") || type.equals("Media") || type.equals("FeedGroup") || type.equals("FeedQuery")) {
            fragment = new FeedItemListFragment();
            args.putString("DisplayType", type);
        } else if (type.equals("Forum")) {
            fragment = new ForumBrowseFragment();
            setTitle(((ApplicationContext) getApplicationContext()).dataStore.getModule(moduleId).getName());
        } else {
            // Unknown types leave the frame, back stack and drawer as they are.
            return;
        }
        fragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) ft.addToBackStack(null);
        ft.commit();
        if (closeDrawer) drawer.closeDrawers();
    }

    /**
     * Always added to the back stack, so back returns to the previous list.
     */
    private void openList(DisplayType displayType) {
        FeedItemListFragment fragment = new FeedItemListFragment();
        if (displayType != null) {
            Bundle args = new Bundle();
            args.putString("DisplayType", displayType.name());
            fragment.setArguments(args);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment, "ContentFrameFragment")
                .addToBackStack(null).commit();
        setTitle(displayType == null ? R.string.all_items : R.string.downloads);
    }

    /** Opens the tapped item's link. */
    @Override
    public void openItemList(List<FeedItem> items, Module module, DisplayType displayType, String search, int pageIndex,
                             boolean endReached, int position, Long moduleId) {
        // Only the tapped item is used; the other list state passed in is not read here, and a
        // null item or link does nothing.
        FeedItem item = items.get(position);
        if (item != null && item.getLink() != null) {
            // ACTION_VIEW lets the system pick the app that opens the link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        }
    }

    /** Opens the topic tapped in a forum list on the forum's site. */
    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        ForumScreenActivity.openTopic(this, moduleId, forumId, topicId);
    }

    /** A sign-in (request 3) or sign-up (7) from the forum's account card reloads its account. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment content = getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        // Only result 1 for request 3 or 7 counts, and only while a forum module fills the content
        // frame.
        if ((requestCode == 3 || requestCode == 7) && resultCode == 1 && content instanceof ForumBrowseFragment) {
            // ForumBrowseListFragment.open puts each forum sub-screen under this tag, so the
            // account screen is found when it is the one showing.
            Fragment account = content.getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
            // Handed on under request code 111, with the original result and data.
            if (account instanceof ForumAccountFragment) account.onActivityResult(111, resultCode, data);
        }
    }

    public void setFragmentCallback(FragmentCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }

    public void refreshDrawer() {
        // commit() runs later, so homeFragment may not be attached right after onCreate; an
        // unattached one is skipped.
        if (homeFragment.isAdded()) homeFragment.refresh();
    }

    public void refreshMenu() {
        // Makes the system call onCreateOptionsMenu again.
        invalidateOptionsMenu();
    }

    /** The sort order of the lists: the index of the sort setting. */
    public int getSortKey() {
        return ((ApplicationContext) getApplicationContext()).settings.getSortIndex();
    }

    public void registerFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public void setTabsVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public void showActionBar() {
        getSupportActionBar().show();
        ((AppBarLayout) findViewById(R.id.appBarLayout)).setExpanded(true);
    }

    public boolean isSearchVisible() {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
        return appBarSearch.getVisibility() == View.VISIBLE;
    }

    public void showSearchBar(View view, boolean show) {
        appBarSearch.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public boolean isBottomNavVisible() {
        return bottomNav.getVisibility() == View.VISIBLE;
    }

    public void hideNavBar(View view) {
        bottomNav.setVisibility(View.GONE);
    }

    public void showNavBar(View view) {
        bottomNav.setVisibility(View.VISIBLE);
    }

    public boolean isToolbarShown() {
        return getSupportActionBar().isShowing();
    }

    public void hideToolbar(View view) {
        getSupportActionBar().hide();
    }

    public void showToolbar(View view) {
        getSupportActionBar().show();
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(R.id.drawer_frame)) {
            drawer.closeDrawers();
        } else if (fragmentCallback == null || !fragmentCallback.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
