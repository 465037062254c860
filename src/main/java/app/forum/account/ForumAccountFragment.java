/*
 * Shows a forum module's account screen as two cards, one with account actions and one with forum
 * links, filled in after a background load. onCreate takes the application context and turns on
 * the options menu. onActivityCreated reads the module id, fetches the module's ForumData, hides
 * both cards and starts LoadAccountTask. That task loads the config and the user, logging in from
 * stored credentials if needed, then builds the cards from the sign-in state and feature flags in
 * the shared ForumData and fades out the progress bar. Tapping a row opens a forum activity for
 * the same module, and signing out clears the cached user and credentials and then reloads through
 * RefreshTask.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;
import app.core.data.forum.ForumData;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public class ForumAccountFragment extends Fragment
        implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Key of the forum module this screen shows. It is read from the arguments and passed as
     * "ARG_MODULE_ID" to every activity opened from here.
     */
    public long moduleId;
    public ApplicationContext appContext;
    public SearchView searchView;
    /**
     * Shared state for the module. The cards and tasks read sign-in state, user and feature flags
     * from it, and sign-out sets its user to null.
     */
    public ForumData forumData;
    /**
     * Both card views are looked up in the activity's view hierarchy by id, so they exist only
     * once the fragment's layout has been attached.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchItem = null;
    /**
     * Holds the most recent load. The refresh menu item starts a new one only when this is null or
     * finished.
     */
    public LoadAccountTask loadTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreate and onCreateView, so appContext is already set and the card views
        // can be found.
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong returns 0 when the key is absent, so the arguments are expected to carry
        // the module id.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumData = appContext.forumManager.getForum(moduleId);

        accountCard = getActivity().findViewById(R.id.card_account);
        // Both cards stay hidden until the first load's onPostExecute has given them content and
        // made them visible.
        accountCard.setVisibility(View.GONE);

        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload, and any other result is ignored here. Unlike
        // the refresh item, this starts a new task without checking whether one is still running.
        switch (requestCode) {
            case 111:
                loadTask = new LoadAccountTask();
                loadTask.execute();
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
        // Every other callback reaches the forum manager, preferences and theme through this cast
        // to the app's own context.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        // Any exception while setting up the items is logged, and the menu keeps whatever state it
        // had reached.
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);
            // Search shows only when guests may search or the user is signed in, and only when the
            // host is MainActivity. Otherwise the search item is hidden and the refresh item keeps
            // its inflated icon.
            if ((forumData.isGuestSearchEnabled() || forumData.isSignedIn()) && getActivity() instanceof MainActivity) {
                searchItem.setVisible(true);
                searchView = (SearchView) searchItem.getActionView();
                setupSearchView();

                // set color icon
                if (ColorUtils.getContrastTextColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshItem, R.color.white);
                    searchItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchItem, R.color.white);
                } else {
                    refreshItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                    searchItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchItem, R.color.grey600);
                }
            } else {
                searchItem.setVisible(false);
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        // The theme picks between two layouts. A null parent means the view is not attached here,
        // and the fragment attaches the returned view itself.
        if (appContext.themeManager.isDarkTheme()) {
            v = inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            v = inflater.inflate(R.layout.forum_account_light, null);
        }
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A refresh tap while a load is still pending or running is ignored, which keeps
                // two loads from building cards at the same time.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
                break;
        }
        // The base result is returned even for refresh, so this fragment does not report the item
        // as consumed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes sure this fragment's menu items are shown again whenever it comes back to the
        // foreground.
        setMenuVisibility(true);
    }

    public final void showProgress() {
        // If the view is already gone, getView() is null and the resulting exception is only
        // logged.
        try {
            ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void fadeOutProgress() {
        try {
            // The bar stays visible while it fades. ProgressHideListener sets it to GONE only when
            // the animation ends.
            if (getView() != null) {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animFadeOut.setAnimationListener(new ProgressHideListener(progress));
                progress.startAnimation(animFadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Search runs in a separate activity that gets the same module id and the submitted text.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        // Collapsing the action view returns the toolbar to its icon state once the search
        // activity has been started.
        if (searchItem != null) {
            if (searchItem.isActionViewExpanded()) {
                searchItem.collapseActionView();
            }
        }
        // Returning true tells SearchView the query was handled, so it does not run its own
        // default search action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to SearchView's default handling. Only a submit does
        // anything here.
        return false;
    }

    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            // Searchable info is taken from the host activity's component. If the search service
            // is unavailable, that step is skipped and the listeners are still attached.
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView clear and iconify itself as usual when closed.
        return false;
    }

    /**
     * Loads what the cards need and then rebuilds them. Progress is shown in onPreExecute and
     * hidden at the end of onPostExecute, provided the fragment is still added.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            showProgressFor(ForumAccountFragment.this);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The config is loaded only when none is cached, so repeated refreshes reuse it.
                if (getForumData(ForumAccountFragment.this).config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }

                // The user is loaded only when none is cached. An existing session is kept;
                // otherwise one is rebuilt from the stored user name and password first, so
                // loadUser runs with a session in place.
                if (getForumData(ForumAccountFragment.this).user == null) {
                    if (!appContext.forumManager.isLoggedIn()) {
                        String userName = appContext.preferences.getUserName(getForumData(ForumAccountFragment.this));
                        String password = appContext.preferences.getPassword(getForumData(ForumAccountFragment.this));
                        appContext.forumManager.login(userName, password);
                    }

                    appContext.forumManager.loadUser(moduleId);
                }

                return true;
            } catch (Exception exc) {
                ErrorLogger.logException(exc);
                // Any failure is logged and reported as false. onPostExecute does not check this
                // result, so the cards are still rebuilt from whatever ForumData holds.
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // If the fragment was detached while the load ran, the views are left alone and the
            // progress bar is not touched.
            if (!isAdded()) {
                return;
            }

            final CardWithList newAccountCard = new AccountCard(appContext);
            // init() is called before the card is attached, so its header and child rows are ready
            // when the view renders it.
            newAccountCard.init();

            // setCard is used only while the view has no card attached yet. On later loads the new
            // card goes through replaceCard instead.
            if (getAccountCard(ForumAccountFragment.this).getCard() == null) {
                getAccountCard(ForumAccountFragment.this).setCard(newAccountCard);
            } else {
                getAccountCard(ForumAccountFragment.this).replaceCard(newAccountCard);
            }
            getAccountCard(ForumAccountFragment.this).setVisibility(View.VISIBLE);

            final CardWithList newForumCard = new ForumLinksCard(appContext);
            newForumCard.init();

            if (getForumCard(ForumAccountFragment.this).getCard() == null) {
                getForumCard(ForumAccountFragment.this).setCard(newForumCard);
            } else {
                getForumCard(ForumAccountFragment.this).replaceCard(newForumCard);
            }
            getForumCard(ForumAccountFragment.this).setVisibility(View.VISIBLE);

            hideProgress(ForumAccountFragment.this);
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Signs out of the module and saves the manager's state, then starts a fresh LoadAccountTask
     * so both cards are rebuilt for the signed-out state.
     */
    public class RefreshTask extends BackgroundTask<Void, Void, Void> {
        public boolean success;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            // This records signOut's return value, and the following save runs whether or not the
            // sign-out succeeded.
            success = appContext.forumManager.signOut(moduleId);
            appContext.forumManager.saveState();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                if (!isAdded()) {
                    return;
                }
                // Runs only while the fragment is added. Any exception from starting the reload is
                // logged.
                loadTask = new LoadAccountTask();
                loadTask.execute();
            } catch (Exception exc) {
                ErrorLogger.logException(exc);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Card of account actions. Its header shows the user, and its rows depend on whether the
     * module is signed in and which features ForumData enables.
     */
    public class AccountCard extends CardWithList {
        public List<CardWithList.ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // Both cards use the same theme-dependent row layout, and setupChildView looks up
            // row_label, row_value and icon in it.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            AccountHeaderCard header = new AccountHeaderCard(getContext());
            // The user name is used only when signed in and non-empty. Otherwise the title is the
            // "account" string and avatarUrl stays null, so the header falls back to the default
            // avatar.
            if (getForumData(ForumAccountFragment.this).isSignedIn() && !TextUtils.isEmpty(getForumData(ForumAccountFragment.this).user.userName)) {
                header.setTitle(getForumData(ForumAccountFragment.this).user.userName);
                header.avatarUrl = getForumData(ForumAccountFragment.this).user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // A new list is built on every init, and rows are added in a fixed order. For example,
            // signed out with sign-up enabled gives Sign in, Sign up. Signed in with messages on
            // and conversations off gives Messages, Profile, Sign out.
            items = new ArrayList<>();

            //sign in
            if (!getForumData(ForumAccountFragment.this).isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.title = getString(R.string.sign_in);
                item.action = "SIGNIN";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            //sign up
            if (!getForumData(ForumAccountFragment.this).isSignedIn()
                    && getForumData(ForumAccountFragment.this).isSignUpEnabled()) {
                AccountItem item = new AccountItem(this);
                item.title = getString(R.string.sign_up);
                item.action = "SIGNUP";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            //message
            if (getForumData(ForumAccountFragment.this).isSignedIn()
                    && getForumData(ForumAccountFragment.this).isMessageEnabled()) {
                AccountItem item = new AccountItem(this);
                item.title = getString(R.string.messages);
                item.action = "MESSAGE";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            //conversation
            if (getForumData(ForumAccountFragment.this).isSignedIn()
                    && getForumData(ForumAccountFragment.this).isConversationEnabled()) {
                AccountItem item = new AccountItem(this);
                item.title = getString(R.string.conversations);
                item.action = "CONVERSATION";
                item.iconRes = R.drawable.message_text_outline;
                items.add(item);
            }

            //profile
            if (getForumData(ForumAccountFragment.this).isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.title = getString(R.string.profile);
                item.action = "PROFILE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            //signout
            if (getForumData(ForumAccountFragment.this).isSignedIn()) {
                AccountItem item = new AccountItem(this);
                item.title = getString(R.string.sign_out);
                item.action = "SIGNOUT";
                item.iconRes = R.drawable.logout_variant;
                items.add(item);
            }

            return items;
        }

        @Override
        public void initCard() {

        }

        @Override
        public View setupChildView(int itemPosition, CardWithList.ListObject itemBase, View convertView, ViewGroup parent) {
            TextView tvLabel = (TextView) convertView.findViewById(R.id.row_label);
            TextView tvValue = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            final AccountItem item = (AccountItem) itemBase;
            tvLabel.setText(item.title);
            // The icon is tinted with the value text's current color, so it follows the row
            // layout's theme colors.
            tvValue.setText(item.subtitle);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(tvValue.getCurrentTextColor());
            return convertView;
        }

        /**
         * Header with an avatar image and a title. setTitle stores the title in the inherited
         * mTitle, which is written into the title view here.
         */
        public class AccountHeaderCard extends CardHeader {
            public String avatarUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                // The library may call this without an inflated view, and nothing is bound in that
                // case.
                if (view == null) return;

                //icon
                SimpleDraweeView ico = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (ico != null) {
                    try {
                        // A null or empty URL shows the bundled default avatar for the current
                        // theme. Any other value is loaded as a URI. Passing the old controller
                        // lets Fresco reuse it instead of building from scratch, and an exception
                        // while loading is only logged.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            if (appContext.themeManager.isDarkTheme()) {
                                ico.setController(
                                        Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(ico.getController())
                                                .build());
                            } else {
                                ico.setController(
                                        Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(ico.getController())
                                                .build());
                            }
                        } else {
                            ico.setController(
                                    Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(ico.getController())
                                            .build());
                        }
                    } catch (Exception exc) {
                        ErrorLogger.logException(exc);
                    }
                }

                //title
                TextView tv = (TextView) view.findViewById(R.id.card_header_title);
                if (tv != null) {
                    tv.setText(mTitle);
                    // The title color follows the theme: theme_dark_title on dark and
                    // theme_light_title on light.
                    if (appContext.themeManager.isDarkTheme()) {
                        tv.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        tv.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * One clickable row. action is the string the click handler dispatches on, so every row
         * created in initChildren sets it to one of the handled values.
         */
        public class AccountItem extends CardWithList.DefaultListObject {
            public String title;
            public String subtitle;
            public int iconRes;
            public String action;

            /**
             * The click listener is bound at construction, so each row handles its own taps.
             */
            public AccountItem(Card card) {
                super(card);
                bindClick();
            }

            public final void bindClick() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject card) {
                        AccountItem item = (AccountItem) card;
                        // Dispatch is by exact string match. A non-matching action does nothing,
                        // and a null action would throw inside this listener.
                        if (item.action.equals("MESSAGE")) {
                            //message
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("CONVERSATION")) {
                            //conversation
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("SETTINGS")) {
                            //settings
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            //people
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("PROFILE")) {
                            //profile
                            if (getForumData(ForumAccountFragment.this).isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", getForumData(ForumAccountFragment.this).user.userName);
                                intent.putExtra("ARG_USER_ID", getForumData(ForumAccountFragment.this).user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (item.action.equals("SIGNIN")) {
                            //signin
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-in and sign-up are started through the host activity with
                            // request codes 3 and 7. They do not go through this fragment's
                            // onActivityResult, which reloads only on 111.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.action.equals("SIGNUP")) {
                            //signup
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.action.equals("SIGNOUT")) {
                            //signout
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The cached user and the stored user name and
                                            // password are cleared before RefreshTask runs, so the
                                            // reload sees no user. The drawer refresh then casts
                                            // the host to MainActivity.
                                            getForumData(ForumAccountFragment.this).user = null;
                                            appContext.preferences.setUserName(getForumData(ForumAccountFragment.this), null);
                                            appContext.preferences.setPassword(getForumData(ForumAccountFragment.this), null);
                                            new RefreshTask().execute();
                                            ((MainActivity) getActivity()).refreshDrawer();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Card of forum-wide links. It has a fixed title and rows for people and statistics, each
     * shown only when ForumData enables it.
     */
    public class ForumLinksCard extends CardWithList {
        public List<CardWithList.ListObject> items;

        public ForumLinksCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            ForumHeaderCard header = new ForumHeaderCard(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // If both flags are off, the list is empty and the card shows only its header. With
            // both on, the order is People, then Statistics.
            items = new ArrayList<>();

            //people
            if (getForumData(ForumAccountFragment.this).isPeopleEnabled()) {
                ForumLinkItem item = new ForumLinkItem(this);
                item.title = getString(R.string.people);
                item.action = "PEOPLE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            //statistics
            if (getForumData(ForumAccountFragment.this).isStatisticsEnabled()) {
                ForumLinkItem item = new ForumLinkItem(this);
                item.title = getString(R.string.statistics);
                item.action = "STATISTICS";
                item.iconRes = R.drawable.label_variant_outline;
                items.add(item);
            }

            return items;
        }

        @Override
        public void initCard() {

        }

        @Override
        public View setupChildView(int itemPosition, CardWithList.ListObject itemBase, View convertView, ViewGroup parent) {
            TextView tvLabel = (TextView) convertView.findViewById(R.id.row_label);
            TextView tvValue = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            final ForumLinkItem item = (ForumLinkItem) itemBase;
            tvLabel.setText(item.title);
            tvValue.setText(item.subtitle);
            icon.setImageResource(item.iconRes);
            // Tinted the same way as the account rows, using the value text's color.
            icon.setColorFilter(tvValue.getCurrentTextColor());
            return convertView;
        }

        /**
         * Unlike the account header, an empty avatarUrl hides the icon entirely instead of showing
         * a default image.
         */
        public class ForumHeaderCard extends CardHeader {
            public String avatarUrl;

            public ForumHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                // Nothing is bound when the library passes no inflated view.
                if (view == null) return;

                //icon
                SimpleDraweeView ico = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (ico != null) {
                    if (TextUtils.isEmpty(avatarUrl)) {
                        // GONE rather than INVISIBLE, so the title takes up the icon's space.
                        ico.setVisibility(View.GONE);
                    } else {
                        try {
                            ico.setController(
                                    Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(ico.getController())
                                            .build());

                        } catch (Exception exc) {
                            ErrorLogger.logException(exc);
                        }
                    }
                }

                //title
                TextView tv = (TextView) view.findViewById(R.id.card_header_title);
                if (tv != null) {
                    tv.setText(mTitle);
                    // The title color follows the theme, as in the account header.
                    if (appContext.themeManager.isDarkTheme()) {
                        tv.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        tv.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * Row type for the forum card. Its action is matched against "STATISTICS" and "PEOPLE"
         * when tapped.
         */
        public class ForumLinkItem extends CardWithList.DefaultListObject {
            public String title;
            public String subtitle;
            public int iconRes;
            public String action;

            public ForumLinkItem(Card card) {
                super(card);
                bindClick();
            }

            public final void bindClick() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, CardWithList.ListObject card) {
                        ForumLinkItem item = (ForumLinkItem) card;
                        // An action that matches neither string is ignored. Both branches open an
                        // activity for this module from the application context.
                        if (item.action.equals("STATISTICS")) {
                            //statistics
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            //people
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Hides the progress bar once the fade-out ends, so the bar stays visible for the whole
     * animation.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            // GONE also frees the bar's layout space, so the cards move up after loading.
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {

        }

        @Override
        public void onAnimationStart(Animation arg0) {

        }
    }

    /**
     * Static accessors used by the inner task and card classes. They simply forward to the
     * fragment's methods and fields, and the card getters return the views found in
     * onActivityCreated.
     */
    public static void hideProgress(final ForumAccountFragment fragment) {
        fragment.fadeOutProgress();
    }

    /**
     * Returns the same ForumData that all cards and tasks share, so changes made on sign-out are
     * seen on the next card build.
     */
    public static ForumData getForumData(final ForumAccountFragment fragment) {
        return fragment.forumData;
    }

    public static CardViewNative getAccountCard(final ForumAccountFragment fragment) {
        return fragment.accountCard;
    }

    public static CardViewNative getForumCard(final ForumAccountFragment fragment) {
        return fragment.forumCard;
    }

    /**
     * Shows the progress bar. If the view is missing, the failure is logged inside showProgress.
     */
    public static void showProgressFor(final ForumAccountFragment fragment) {
        fragment.showProgress();
    }
}
