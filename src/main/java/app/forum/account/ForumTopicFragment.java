/*
 * Shows a paged list of forum topics for one forum module, and in Subscribed mode the subscribed
 * forums above them, in a display mode taken from the fragment arguments. onActivityCreated reads
 * the arguments, sets up the list with an optional header spacer and a loading footer, and starts
 * a LoadTopicsTask. That task fetches one page, and its onPostExecute turns forums and topics into
 * ForumTopicItem rows that TopicAdapter draws. Scrolling to the bottom starts the next page while
 * hasMore is set and no load is running; swipe, the refresh item and a new-topic result all reset
 * page to -1 and reload from the start. Tapping a topic goes to the host activity's listener,
 * tapping a forum pushes a child fragment, and a long press offers subscribe toggling and sharing.
 * Scroll direction hides or shows the floating button and, in the main activity, the toolbar.
 */
package app.forum.account;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.ForumApi;
import app.core.api.forum.ApiResult;
import app.config.Constants.DisplayMode;
import app.config.Constants.ScreenName;
import app.core.data.forum.ForumData;
import app.data.model.Forum;
import app.data.model.ForumTopicItem;
import app.data.model.Topic;
import app.core.common.BackgroundTask;
import app.core.util.ColorUtils;
import app.core.common.MenuIconTinter;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.core.util.FormatUtils;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.john.demathew.kikuyu.mugithi.songs.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The fragment registers itself as the listener for search queries, search close, swipe refresh
 * and list scroll gestures, so all of these events arrive in this one object and work on the same
 * fields.
 */
public class ForumTopicFragment extends Fragment implements
        SearchView.OnQueryTextListener,
		SwipeRefreshLayout.OnRefreshListener,
		SearchView.OnCloseListener,
		ObservableScrollViewCallbacks {

    /**
     * The host activity must implement this; onAttach casts the activity to it, and
     * openTopicFromTap calls it with the module, forum and topic ids of a tapped topic row.
     */
    public static interface ForumSelectionListener {
        public void onForumSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * One holder type serves both row kinds: forum rows fill only browseTitle and browseIcon, and
     * topic rows fill the rest, so fields that belong to the other kind stay null in a given row's
     * holder.
     */
    public class ViewHolder {
        public TextView topicTitle;
        public TextView replyCount;
        public ImageView replyIcon;
        public ImageView breaker;
		public TextView likeCount;
		public ImageView likeIcon;
		public ImageView breaker3;
        public TextView viewCount;
        public ImageView viewIcon;
        public ImageView breaker2;
		public ImageView subscribeIcon;
        public TextView topicAuthor;
        public TextView shortContent;
        public TextView topicTime;
        public SimpleDraweeView userIcon;
        public ImageView stickyIcon;
        public ImageView announceIcon;
        public ImageView closeIcon;

        public RelativeLayout forumTitleLayout;
        public TextView forumTitle;

        public TextView browseTitle;
        public ImageView browseIcon;
    }

    /**
     * Draws the ForumTopicItem list built by LoadTopicsTask, with a separate layout for each item
     * type, and reuses row views through ViewHolder tags.
     */
    public class TopicAdapter extends ArrayAdapter<ForumTopicItem> {
		public ApplicationContext appContext;
		public LayoutInflater inflater;
        /**
         * Layout resource for topic rows: the dark or light card, chosen by LoadTopicsTask when it
         * creates the adapter.
         */
        public int itemLayout;
        
		public TopicAdapter(Context context, int textViewResourceId, List<ForumTopicItem> topics, int itemLayout) {
            super(context, textViewResourceId, topics);
            // The application context supplies the theme manager checked on every getView call, as
            // well as the inflater.
            appContext = (ApplicationContext)context.getApplicationContext();
            this.itemLayout = itemLayout;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // There are two view types, one for each ItemType value. getItemViewType returns an
            // ordinal, and ListView requires that value to lie between 0 and getViewTypeCount()
            // minus 1, so ItemType can hold at most two constants.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Looks the item up through the fragment's adapter field, which holds this adapter
            // once LoadTopicsTask has created it.
            return ForumTopicFragment.this.adapter.getItem(position).type.ordinal();
        }

		@Override  
		public View getView(final int position, View convertView, final ViewGroup parent) {
            View itemView = convertView;
            // ListView only hands back a convertView that was built for the same view type, so the
            // holder taken from the tag below always has the fields for this kind of row.
            if (getItemViewType(position) == ForumTopicItem.ItemType.Forum.ordinal()) {
			    try {                
                    ViewHolder holder;
                    
                    // A forum row is inflated only when there is no view to recycle; the dark or
                    // light card is picked from the theme at inflation time.
                    if (itemView == null) {
                        // Get Forum Layout
                        if (appContext.themeManager.isDarkTheme())
                            itemView = this.inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        else
                            itemView = this.inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        // The holder is stored in the view tag, so a recycled row skips the
                        // findViewById lookups.
                        holder = new ViewHolder();
                        holder.browseIcon = (ImageView)itemView.findViewById(com.just.agentweb.R.id.icon);
                        holder.browseTitle = (TextView)itemView.findViewById(com.just.agentweb.R.id.title);
                        itemView.setTag(holder);
                    } else {
						holder = (ViewHolder)itemView.getTag();
                    }

                    final ForumTopicItem item = ForumTopicFragment.this.adapter.getItem(position);
                    holder.browseTitle.setText(item.forumName);

                    // A forum row is dimmed to the footer color when the forum supports read
                    // state, the user is signed in and the forum has no new post; otherwise it
                    // uses the full title color. Example: a signed-in user on a read-state forum
                    // sees an item with isNew false in the footer color, for both title and icon.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (ForumTopicFragment.this.user.supportsReadState() && ForumTopicFragment.this.user.isSignedIn() && !item.isNew) {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (ForumTopicFragment.this.user.supportsReadState() && ForumTopicFragment.this.user.isSignedIn() && !item.isNew) {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                	// A failure while binding is logged, and the partly filled view is still
                	// returned, so one bad item does not stop the rest of the list from drawing.
                	ErrorLogger.logException(ex);
                }
            } else {
                try {
                    ViewHolder holder;

                    // A topic row looks up all of its holder fields once, when it is inflated;
                    // later binds reuse them through the tag.
                    if (itemView == null) {
                        itemView = this.inflater.inflate(itemLayout, null, false);
                        holder = new ViewHolder();
                        holder.topicTitle = (TextView)itemView.findViewById(R.id.topictitle);
                        holder.replyCount = (TextView)itemView.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView)itemView.findViewById(R.id.reply_icon);
                        holder.breaker = (ImageView)itemView.findViewById(R.id.breaker);
						holder.likeCount = (TextView)itemView.findViewById(R.id.like_num);
						holder.likeIcon = (ImageView)itemView.findViewById(R.id.like_icon);
						holder.breaker3 = (ImageView)itemView.findViewById(R.id.breaker3);
                        holder.viewCount = (TextView)itemView.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView)itemView.findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView)itemView.findViewById(R.id.breaker2);
						holder.subscribeIcon = (ImageView)itemView.findViewById(R.id.subscribe_icon);
                        holder.topicAuthor = (TextView)itemView.findViewById(R.id.topicauthor);
                        holder.shortContent = (TextView)itemView.findViewById(R.id.shortcontent);
                        holder.topicTime = (TextView)itemView.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView)itemView.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView)itemView.findViewById(R.id.topic_sticky);
                        holder.announceIcon = (ImageView)itemView.findViewById(R.id.topic_ann);
                        holder.closeIcon = (ImageView)itemView.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout)itemView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitle = (TextView)itemView.findViewById(R.id.forumtitle);
                        itemView.setTag(holder);
                    } else {
                        holder = (ViewHolder)itemView.getTag();
                    }

                    final ForumTopicItem item = ForumTopicFragment.this.adapter.getItem(position);

                    // Topic rows follow the same read-state rule as forum rows, but only the title
                    // dims: it does so when read state is supported, the user is signed in and the
                    // topic is not new.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (ForumTopicFragment.this.user.supportsReadState() && ForumTopicFragment.this.user.isSignedIn() && !item.isNew) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (ForumTopicFragment.this.user.supportsReadState() && ForumTopicFragment.this.user.isSignedIn() && !item.isNew) {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }

                    }
                    // The strike-through flag is both set and cleared, because a recycled row
                    // keeps the paint flags of the item it showed before.
                    if (item.isDeleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    holder.topicTitle.setText(item.title);

                    // The author, count, time and preview fields always use the footer color of
                    // the current theme.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }


                    // The author name falls back from authorName to authorDisplayName and then to
                    // authorUserName. If all three are null the field is blanked, so a recycled
                    // row does not keep showing the previous author.
                    String authorName = item.authorName;
                    if (authorName == null) {
                        authorName = item.authorDisplayName;
                    }
                    if (authorName == null) {
                        authorName = item.authorUserName;
                    }
                    if (authorName == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(authorName);
                    }

                    // A count of zero or below hides both the number and its icon; a positive
                    // count is shown as plain decimal text.
                    if (item.viewCount > 0) {
                        holder.viewCount.setText(String.valueOf(item.viewCount));
                        holder.viewCount.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCount.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCount.setText(String.valueOf(item.replyCount));
                        holder.replyCount.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCount.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

					// The like block also controls breaker3, so that separator appears only while
					// a like count is shown.
					if (item.likeCount > 0) {
						holder.likeCount.setText(String.valueOf(item.likeCount));
						holder.likeCount.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.breaker3.setVisibility(View.VISIBLE);
					} else {
						holder.likeCount.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.breaker3.setVisibility(View.GONE);
					}

                    // The time shown is the last post time, or the creation time when there is
                    // none. A date on the current day, judged in the device time zone, is shown as
                    // a time of day; any other date is shown as a date.
                    Date theDate = item.lastPostTime;
                    if (theDate == null) {
                        theDate = item.postTime;
                    }
                    if (theDate != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                    	if (FormatUtils.isSameDay(theDate, new Date())) {
                    		holder.topicTime.setText(FormatUtils.formatTime(appContext, theDate, TimeZone.getDefault()));
                    	} else {
                    		holder.topicTime.setText(FormatUtils.formatDate(appContext, theDate, TimeZone.getDefault()));
                    	}
                    } else {
                        // With no date the field stays visible but empty. The time field is
                        // therefore visible in every branch, and it always counts in the separator
                        // logic below.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    // Empty or null preview text hides the preview line entirely instead of
                    // leaving a blank gap.
                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }


                    // A non-empty iconUrl is parsed into a URI and handed to the image view.
                    // Otherwise the bundled default avatar for the theme is set, which also
                    // replaces any image left over from a recycled row.
                    if (item.iconUrl != null && item.iconUrl.length() > 0) {
                        Uri uri = Uri.parse(item.iconUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    // The closed, sticky and announcement markers are each set on their own, so
                    // one topic can carry several of them at once.
                    if (item.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announceIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announceIcon.setVisibility(View.GONE);
                    }


                    // Separators are shown only between the visible reply, view and time fields
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);

                    // Counts the visible reply, view and time fields. Because topicTime is always
                    // visible here, count ends up between 1 and 3. With 3, both separators show;
                    // with 2, only breaker shows when time is hidden, otherwise only breaker2;
                    // with 1, neither shows. Example: 5 replies and 0 views give count 2 with the
                    // time visible, so only breaker2 shows.
                    int count = 0;
                    if (holder.replyCount.getVisibility() == View.VISIBLE) {
                        count = 1;
                    }

                    if (holder.viewCount.getVisibility() == View.VISIBLE) {
                        count++;
                    }

                    if (holder.topicTime.getVisibility() == View.VISIBLE) {
                        count++;
                    }

                    if (count == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (count == 2) {
                        if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }
					// The subscribe marker follows item.isSubscribed, which ToggleSubscribeTask
					// flips before its request and flips back if the request fails.
					if (item.isSubscribed) {
						holder.subscribeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.subscribeIcon.setVisibility(View.GONE);
					}

                } catch (Exception ex)
                {
                	ErrorLogger.logException(ex);
                }
            }

			return itemView;
		}
	}

    /**
     * Loads one page for the current display mode and then adds it to the list. The result fields
     * are written in doInBackground and read in onPostExecute, so each instance serves a single
     * run, and every caller creates a new task.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {

        /**
         * Stays true unless a StartedBy or RepliedBy result reports failure. It selects the
         * message branch in onPostExecute, which is separate from the exception path signalled by
         * a false result.
         */
        public boolean success = true;
        public String message;
        /**
         * Null when the mode returned no list or the call threw; onPostExecute treats null topics
         * together with null forums as an empty response.
         */
        public List<Topic> topics;
        /**
         * Fetched only with the first page in Browse mode, and merged in front of topics.
         */
        public List<Topic> stickyTopics;
        public List<Topic> announcementTopics;
        /**
         * Filled only with the first page in Subscribed mode; these become forum rows above the
         * topics.
         */
        public List<Forum> forums;

        public LoadTopicsTask() {
        }

        @Override
        public void onPreExecute() {
            // Marks a load as running so the scroll listener does not start another one. The
            // spinner appears only when nothing is listed yet, so loading a later page shows just
            // the footer row.
            ForumTopicFragment.this.loading = true;
            if (ForumTopicFragment.this.adapter == null || ForumTopicFragment.this.adapter.getCount() == 0) {
                ForumTopicFragment.this.showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // page holds the last page loaded and starts at -1, so the first request asks for
                // page 0 and each later request asks for the next index. Example: after two
                // successful loads page is 1, and pageNo becomes 2.
                int pageNo = ForumTopicFragment.this.page + 1;
				// Configuration and user data are loaded before any listing call if they are still
				// missing. When the manager reports no session, it first logs in with the stored
				// user name and password.
				if (ForumTopicFragment.this.user.config  == null) {
					appContext.forumManager.loadConfig(moduleId);
				}
				if (ForumTopicFragment.this.user.user == null) {
					if (appContext.forumManager.isLoggedIn() == false) {
						String userName = appContext.preferences.getUserName(ForumTopicFragment.this.user);
						String password = appContext.preferences.getPassword(ForumTopicFragment.this.user);
						appContext.forumManager.login(userName, password);
					}
					appContext.forumManager.loadUser(moduleId);
				}

				// Each display mode maps to one manager call. Browse, Subscribed, Participated,
				// Unread, Timeline and Search are paged by pageNo and pageSize, while StartedBy
				// and RepliedBy return everything in a single call.
				if (ForumTopicFragment.this.displayMode == DisplayMode.Browse) {
					// Sticky topics (TOP) and announcements (ANN) are requested only with the
					// first page, so later pages carry only ordinary topics.
					if (pageNo == 0) {
						stickyTopics = appContext.forumManager.getTopics(moduleId, ForumTopicFragment.this.forumId, pageNo, ForumTopicFragment.this.pageSize, "TOP");
						announcementTopics = appContext.forumManager.getTopics(moduleId, ForumTopicFragment.this.forumId, pageNo, ForumTopicFragment.this.pageSize, "ANN");
					}
					topics = appContext.forumManager.getTopics(moduleId, ForumTopicFragment.this.forumId, pageNo, ForumTopicFragment.this.pageSize, "");
				} else if (ForumTopicFragment.this.displayMode == DisplayMode.Subscribed) {
					topics = appContext.forumManager.getSubscribedTopics(moduleId, pageNo, ForumTopicFragment.this.pageSize);
                    if (pageNo == 0) {
                        // Subscribed forums are reloaded and read only with the first page, so
                        // they are listed once, above the topics.
                        appContext.forumManager.loadSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
				} else if (ForumTopicFragment.this.displayMode == DisplayMode.Participated) {
					topics = appContext.forumManager.getParticipatedTopics(moduleId, pageNo, ForumTopicFragment.this.pageSize, ForumTopicFragment.this.userName, ForumTopicFragment.this.userId);
				} else if (ForumTopicFragment.this.displayMode == DisplayMode.Unread) {
					topics = appContext.forumManager.getUnreadTopics(moduleId, pageNo, ForumTopicFragment.this.pageSize);
				} else if (ForumTopicFragment.this.displayMode == DisplayMode.Timeline) {
					topics = appContext.forumManager.getLatestTopics(moduleId, pageNo, ForumTopicFragment.this.pageSize);
				} else if (ForumTopicFragment.this.displayMode == DisplayMode.StartedBy) {
                    // This call returns success and a message alongside the data. A null result
                    // leaves topics null and success true, which onPostExecute handles as an empty
                    // response.
                    ApiResult<List<Topic>> ret = appContext.forumManager.getTopicsStartedBy(moduleId, ForumTopicFragment.this.userName ,ForumTopicFragment.this.userId);
                    if (ret != null) {
                        topics = ret.data;
                        success = ret.success;
                        message = ret.message;
                    }
                    // The whole list arrives in one call, so paging is switched off and the scroll
                    // listener will not request another page.
                    ForumTopicFragment.this.hasMore = false;
				} else if (ForumTopicFragment.this.displayMode == DisplayMode.RepliedBy) {
                    ApiResult<List<Topic>> ret = appContext.forumManager.getTopicsRepliedBy(moduleId, ForumTopicFragment.this.userName, ForumTopicFragment.this.userId);
                    if (ret != null) {
                        topics = ret.data;
                        success = ret.success;
                        message = ret.message;
                    }
                    ForumTopicFragment.this.hasMore = false;
				} else if (ForumTopicFragment.this.displayMode == DisplayMode.Search) {
					topics = appContext.forumManager.searchTopics(moduleId, pageNo, ForumTopicFragment.this.pageSize, ForumTopicFragment.this.searchQuery);
				}
            } catch (Exception ex) {
            	// An exception is logged and reported as a false result, which onPostExecute shows
            	// as the standard error toast.
            	ErrorLogger.logException(ex);
                return false;
            }
            return true;
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // Whatever the result, this load no longer blocks the next one.
                ForumTopicFragment.this.loading = false;
                // If the fragment was detached during the load, its views and resources can no
                // longer be used, so the result is dropped.
                if (!ForumTopicFragment.this.isAdded())
                    return;

                // A failed StartedBy or RepliedBy call shows the server's message, if there is
                // one, and keeps any rows that are already listed.
                if (success == false) {
                    if (!TextUtils.isEmpty(message)) {
                        Toast.makeText(ForumTopicFragment.this.appContext, message, Toast.LENGTH_LONG).show();
                    }
                    // The empty view replaces the list only when no rows are listed; earlier rows
                    // stay in view.
                    if (ForumTopicFragment.this.adapter == null || ForumTopicFragment.this.adapter.getCount() <= 0) {
                        ForumTopicFragment.this.emptyView.setVisibility(View.VISIBLE);
                        ForumTopicFragment.this.listView.setVisibility(View.GONE);
                    } else {
                        ForumTopicFragment.this.emptyView.setVisibility(View.GONE);
                        ForumTopicFragment.this.listView.setVisibility(View.VISIBLE);
                    }
                    ForumTopicFragment.this.fadeOutProgressBar();
                } else {
                	if (result != null && result) {
                        // When neither list came back, the empty view is shown unless earlier
                        // pages are listed, and page stays unchanged, so the same page is
                        // requested next time.
                        if (topics == null && forums == null) {
                            if (ForumTopicFragment.this.adapter == null || ForumTopicFragment.this.adapter.getCount() <= 0) {
                                ForumTopicFragment.this.listView.setVisibility(View.GONE);
                                ForumTopicFragment.this.emptyView.setVisibility(View.VISIBLE);
                            }
                            ForumTopicFragment.this.fadeOutProgressBar();
                            return;
                        }
                        // page advances only after data has arrived. After the first successful
                        // load page is 0, so the first-page merge below runs exactly then.
                        ForumTopicFragment.this.page++;
                        if (ForumTopicFragment.this.page == 0) {
                            // Each sticky topic, and then each announcement, is inserted at index
                            // 0, skipping deleted ones. This reverses the order within each group
                            // and puts announcements above stickies. Example: stickies S1, S2 and
                            // announcement A1 in front of topic T1 give A1, S2, S1, T1.
                            if (stickyTopics != null && stickyTopics.size() > 0) {
                                for(Topic topic : stickyTopics) {
                                    if (topic.isDeleted) {
                                        continue;
                                    }
                                    topic.isSticky = true;
                                    topics.add(0, topic);
                                }
                            }
                            if (announcementTopics != null && announcementTopics.size() > 0) {
                                for(Topic topic : announcementTopics) {
                                    if (topic.isDeleted) {
                                        continue;
                                    }
                                    topic.isAnnouncement = true;
                                    topics.add(0, topic);
                                }
                            }
                        }
                        // Rows are built with forums first and topics after them, and then added
                        // to the adapter as one batch.
                        List<ForumTopicItem> items = new ArrayList<ForumTopicItem>();
                        if (forums != null && forums.size() > 0) {
                            for(Forum forum : forums) {
                                ForumTopicItem item = new ForumTopicItem();
                                item.type = ForumTopicItem.ItemType.Forum;
                                item.forumId = forum.id;
                                item.forumName = forum.name;
                                item.forumDescription = forum.description;
                                item.isNew = forum.hasNewPost;
                                item.forumLogoUrl = forum.logoUrl;
                                items.add(item);
                            }
                        }
                        // Copies the display fields and the moderation permission flags from each
                        // Topic into a row item. The flags stay on the item that openTopicFromTap
                        // stores in forumState.
                        for (Topic topic : topics) {
                            ForumTopicItem item = new ForumTopicItem();
                            item.type = ForumTopicItem.ItemType.Topic;
                            item.forumId = topic.forumId;
                            item.topicId = topic.id;
                            item.title = topic.title;
                            item.isSticky = topic.isSticky;
                            item.isAnnouncement = topic.isAnnouncement;
                            item.isClosed = topic.isClosed;
                            item.isDeleted = topic.isDeleted;
                            item.replyCount = topic.replyCount;
                            item.isNew = topic.isNew;
                            item.viewCount = topic.viewCount;
                            item.authorName = topic.authorName;
                            item.authorDisplayName = topic.authorDisplayName;
                            item.authorUserName = topic.authorUserName;
                            item.likeCount = topic.likeCount;
                            item.lastPostTime = topic.lastPostTime;
                            item.postTime = topic.postTime;
                            item.shortContent = topic.shortContent;
                            item.iconUrl = topic.iconUrl;
                            item.isSubscribed = topic.isSubscribed;
                            item.isApproved = topic.isApproved;
                            item.canClose = topic.canClose;
                            item.canDelete = topic.canDelete;
                            item.canStick = topic.canStick;
                            item.canMove = topic.canMove;
                            item.canRename = topic.canRename;
                            item.canApprove = topic.canApprove;
                            item.canBan = topic.canBan;

                            items.add(item);
                        }
                        // The first successful load creates the adapter with the theme's card
                        // layout. Later loads append to it, and reattach it if the list no longer
                        // has an adapter.
                        if (ForumTopicFragment.this.adapter == null) {
                            if (appContext.themeManager.isDarkTheme()) {
                                ForumTopicFragment.this.adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                            } else {
                                ForumTopicFragment.this.adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                            }
                            ForumTopicFragment.this.listView.setAdapter(ForumTopicFragment.this.adapter);
                        } else {
                            ForumTopicFragment.this.adapter.addAll(items);
                            if (ForumTopicFragment.this.listView.getAdapter() == null) {
                                ForumTopicFragment.this.listView.setAdapter(ForumTopicFragment.this.adapter);
                            }
                        }

                        // A page shorter than pageSize means the end of the list has been reached.
                        // On the first Browse page the merged stickies and announcements count
                        // toward that size: 15 topics plus 5 stickies make 20, so paging
                        // continues, while 13 topics alone stop it.
                        if (topics.size() < ForumTopicFragment.this.pageSize) {
                            ForumTopicFragment.this.hasMore = false;
                        }

                        if (ForumTopicFragment.this.hasMore == false) {
                            // The footer is added only while more pages are expected, and removing
                            // it here ends the loading row until a reload from the first page.
                            ForumTopicFragment.this.listView.removeFooterView(ForumTopicFragment.this.footerView);
                        }

                        // The empty view replaces the list only when no row at all is listed after
                        // this page.
                        if (ForumTopicFragment.this.adapter == null || ForumTopicFragment.this.adapter.getCount() == 0) {
                            ForumTopicFragment.this.listView.setVisibility(View.GONE);
                            ForumTopicFragment.this.emptyView.setVisibility(View.VISIBLE);
                        } else {
                            ForumTopicFragment.this.listView.setVisibility(View.VISIBLE);
                            ForumTopicFragment.this.emptyView.setVisibility(View.GONE);
                        }

                        // After the first page, the list scrolls to the first row below the header
                        // spacer.
                        if (ForumTopicFragment.this.page == 0) {
                            ForumTopicFragment.this.listView.setSelectionAfterHeaderView();
                        }

                        ForumTopicFragment.this.loading = false;
                        ForumTopicFragment.this.fadeOutProgressBar();
                    } else {
                        // set error
                        Toast.makeText(ForumTopicFragment.this.getActivity(), ForumTopicFragment.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                        // The error toast is shown, and rows from earlier pages stay visible. page
                        // is not advanced, so the next scroll or refresh asks for the same page
                        // again.
                        if (ForumTopicFragment.this.adapter == null || ForumTopicFragment.this.adapter.getCount() <= 0) {
                            ForumTopicFragment.this.listView.setVisibility(View.GONE);
                            ForumTopicFragment.this.emptyView.setVisibility(View.VISIBLE);
                        }
                        ForumTopicFragment.this.fadeOutProgressBar();
                    }
                }
            } catch (Exception ex) {
            	ErrorLogger.logException(ex);
            }
        }
    }

	/**
	 * Toggles the subscription of one topic row through the forum manager, and restores the row's
	 * flag if the request fails.
	 */
	public class ToggleSubscribeTask extends BackgroundTask<Void, Void, ApiResult<Void>> {
		public ForumTopicItem topic;
		/**
		 * Adapter index of the row, without the header offset.
		 */
		public int position;

		public ToggleSubscribeTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			ForumTopicFragment.this.showProgressBar();
			try {
				// Reads the row before the request is made; for a forum row or a missing item, the
				// task asks to be cancelled.
				topic = ForumTopicFragment.this.adapter.getItem(position);
				if (topic == null || topic.type != ForumTopicItem.ItemType.Topic)
					this.cancel(false);
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		};

		@Override
		public ApiResult<Void> doInBackground(Void... param) {
			try {
				// The local flag is flipped before the request is sent, so the item reads as
				// changed at once. A failed request shows a toast and flips it back.
				if (topic.isSubscribed) {
					topic.isSubscribed = false;
					// The returned ApiResult carries success and message, which onPostExecute
					// checks.
					return appContext.forumManager.unsubscribeTopic(moduleId, topic.topicId);
				} else {
					topic.isSubscribed = true;
					return appContext.forumManager.subscribeTopic(moduleId, topic.topicId);
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			// Reached only after an exception; the null result makes onPostExecute restore the
			// flag and show the standard error.
			return null;
		};

		@Override
		public void onPostExecute(ApiResult<Void> result) {
			// The progress bar shown in onPreExecute is faded out whatever the outcome.
			ForumTopicFragment.this.fadeOutProgressBar();
			if (result == null || result.success == false) {
				// Undoing the early flip and notifying the adapter redraws the row, including the
				// subscribe icon that toggleSubscribe had already changed directly.
				topic.isSubscribed = !topic.isSubscribed;
				ForumTopicFragment.this.adapter.notifyDataSetChanged();
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(ForumTopicFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(ForumTopicFragment.this.getActivity(), ForumTopicFragment.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}
			}
		};
	}

    /**
     * A view animation does not change a view's visibility, so this listener sets the progress bar
     * to GONE when the fade-out ends, and the bar then stays hidden.
     */
    public class HideProgressListener implements Animation.AnimationListener {
    	public ProgressBar progressBar;
    	
    	public HideProgressListener(ProgressBar progressBar) {
    		this.progressBar = progressBar;
    	}
		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
    }

    /**
     * Reads the action bar size attribute in pixels, or -1 when it is not set. The header spacer
     * and the refresh indicator offset are both sized from this value.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };
        // A new TypedValue has data 0, so no extra style resource is applied and the value comes
        // from the activity theme.
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        // The TypedArray is recycled so the system can reuse it.
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Runs the delayed callback in onRefresh that stops the swipe spinner.
     */
    public final Handler handler = new Handler();
    /**
     * Set in onAttach from the host activity.
     */
    public ForumSelectionListener listener;
	public long moduleId;
    public Module forumModule;
	public ObservableListView listView;
	public View headerView;
	/**
	 * Number of header rows in the list, either 0 or 1. Subtracting it from a list position gives
	 * the adapter index. Example: with the spacer present, list position 3 is adapter item 2.
	 */
	public int headerCount;
	/**
	 * Created by the first successful LoadTopicsTask and kept on the fragment when its view is
	 * rebuilt, so onActivityCreated can reattach it without loading again.
	 */
	public TopicAdapter adapter;
    public String forumId;
    public String userName;
    public String userId;
	public String searchQuery;
	public ApplicationContext appContext;
	/**
	 * Assigned when the options menu is built; until then, onQueryTextSubmit skips collapsing it.
	 */
	public MenuItem searchItem = null;
	public TextView emptyView;
    public MainActivity mainActivity;
	public SearchView searchView;
    /**
     * Cleared when a page comes back shorter than pageSize or when the mode returns everything at
     * once. A reload from the first page sets it again.
     */
    public boolean hasMore = true;
    /**
     * True from a load task's onPreExecute until its onPostExecute, so the scroll listener does
     * not start a second load in between.
     */
    public boolean loading = false;
    public DisplayMode displayMode;
    /**
     * Index of the last page loaded, or -1 before the first; every reload path resets it to -1.
     */
    public int page = -1;
    /**
     * Number of rows requested per page, and also the threshold for detecting the last page.
     */
    public int pageSize = 20;
    public int pageOffset = 0;
    /**
     * The most recent load task; a new one is started from refresh or scrolling only when this one
     * has finished.
     */
    public LoadTopicsTask loadTask;
    /**
     * Loading row shown below the list while more pages are expected. It is removed when hasMore
     * is cleared and added again by the reload paths.
     */
    public View footerView;
    /**
     * Forum session and settings for moduleId, taken from the forum manager and read for sign-in
     * state, read-state support, search permission and share links.
     */
    public ForumData user;
    public MultiSwipeRefreshLayout swipeRefreshLayout;
	public FloatingActionButton floatingButton;
	/**
	 * Set to true only in Browse mode when the options menu is built; it decides whether scroll
	 * gestures may show or hide the floating button.
	 */
	public boolean showFloatingButton = false;

    @Override
    public boolean onClose() {
        // Returning false lets the search view apply its default close behaviour.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submitted query opens the separate search activity for this module instead of
        // filtering this list.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

		// The expanded search item is collapsed once the search activity has been started.
		if (searchItem != null && searchItem.isActionViewExpanded()) {
			searchItem.collapseActionView();
		}
        // Returning true marks the submit as handled, so the search view does not launch a search
        // intent of its own.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false lets the search view handle text changes itself.
        return false;
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops after 1000 ms, whether or not a load starts and however long it
        // takes; the progress bar and the footer row show the real loading.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        // A reload starts only when no load is running. A swipe made during a load just shows the
        // spinner for a moment.
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
            if (displayMode == DisplayMode.Subscribed) {
                // In Subscribed mode, the manager's subscribed topics are cleared before the
                // reload.
                appContext.forumManager.clearSubscribedTopics(moduleId);
            }
            // Existing rows are cleared and both the list and the empty view are hidden, so only
            // the progress bar shows until the first page arrives.
            if (ForumTopicFragment.this.adapter != null) {
                ForumTopicFragment.this.adapter.clear();
                ForumTopicFragment.this.adapter.notifyDataSetChanged();
                ForumTopicFragment.this.listView.setVisibility(View.GONE);
                ForumTopicFragment.this.emptyView.setVisibility(View.GONE);
            }

            // Resetting page to -1 and hasMore to true restarts paging at page 0, and the footer
            // is added back if an earlier end of list removed it. The same reset appears in
            // onActivityResult and in the refresh menu item, and the three copies must stay alike.
            ForumTopicFragment.this.page = -1;
            ForumTopicFragment.this.hasMore = true;
            if (ForumTopicFragment.this.listView.getFooterViewsCount() == 0) {
                ForumTopicFragment.this.listView.addFooterView(ForumTopicFragment.this.footerView, null, false);
            }
            ForumTopicFragment.this.loadTask = new LoadTopicsTask();
            ForumTopicFragment.this.loadTask.execute();
        }
    }
    
    @Override  
    public void onActivityCreated(Bundle savedInstanceState) {  
    	super.onActivityCreated(savedInstanceState);
        
    	try
    	{
	        // Reads the module, user, search and mode values that decide what LoadTopicsTask
	        // fetches. forumId is set only when the argument is present; Browse mode passes it to
	        // getTopics.
	        Bundle arguments = getArguments();
	        moduleId = arguments.getLong("ARG_MODULE_ID");
            userName = arguments.getString("ARG_USER_NAME");
            userId = arguments.getString("ARG_USER_ID");
            searchQuery = arguments.getString("ARG_SEARCH_QUERY");
            forumModule = appContext.dataStore.getModule(moduleId);
            user = appContext.forumManager.getForum(moduleId);
            displayMode = (DisplayMode)arguments.getSerializable("ARG_DISPLAY_MODE");
            if (arguments.containsKey("ARG_FORUM_ID"))
	        	forumId = arguments.getString("ARG_FORUM_ID");

            // The layout returned by onCreateView is available here through getView().
            View view = getView();
            emptyView = (TextView)view.findViewById(R.id.empty);
            listView = (ObservableListView)view.findViewById(R.id.list);
            headerCount = 0;
            // In the main and search activities, a spacer header is added at the top of the list.
            // Its height is the action bar height plus 4 dp, and 50 dp more in the main activity.
            // Example: a 56 dp action bar gives 110 dp in the main activity and 60 dp in the
            // search activity.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int tabSize = 0;
                if (getActivity() instanceof MainActivity) {
                    tabSize = 50;
                }
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, tabSize + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }
            // Scroll gestures are delivered to onUpOrCancelMotionEvent, which hides or shows the
            // floating button and the toolbar.
            listView.setScrollViewCallbacks(this);

			floatingButton =  (FloatingActionButton)view.findViewById(R.id.float_action_button);
			try {
				// The theme's button color is parsed from a color string; if the value is bad, the
				// error is logged and the button keeps its default colors.
				floatingButton.setColorNormal(Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor));
				// The pressed color is the normal color darkened by 0.2.
				floatingButton.setColorPressed(ColorUtils.darken(Color.parseColor(appContext.themeManager.getCurrentTheme().FloatActionButtonBgColor), 0.2));
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}

			// Uses the value showFloatingButton has at this point; onCreateOptionsMenu sets it
			// again from the display mode and shows or hides the button to match.
			if (showFloatingButton) {
				floatingButton.setVisibility(View.VISIBLE);
				floatingButton.show(false);
			} else {
				floatingButton.setVisibility(View.GONE);
				floatingButton.hide(false);
			}

            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guests are sent to the sign-in screen. Signed-in users open the new-topic
                    // screen for this forum with request code 4, and onActivityResult handles its
                    // result.
                    if (ForumTopicFragment.this.user.isSignedIn() != true) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", ForumTopicFragment.this.forumId);
                        startActivityForResult(intent, 4);
                    }

                }
            });

            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Long-pressing a row opens the context menu built in onCreateContextMenu.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
						AdapterView<?> l,
						View v,
						int position,
						long id) {

                    // getItemAtPosition counts the header row, but the tap helpers index the
                    // adapter directly, so headerCount is subtracted before calling them.
                    ForumTopicItem item = (ForumTopicItem)l.getItemAtPosition(position);
                    if (item.type == ForumTopicItem.ItemType.Forum) {
                        // Forum
                        openForumFromTap(position - headerCount);
                    } else {
                        openTopicFromTap(position - headerCount);
                    }
                }
            });
            
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
    			@Override
    			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
    					int totalItemCount) {
                    // Loads the next page when the last row, footer included, comes into view,
                    // more pages are expected and the previous task has finished. The first load
                    // is started further down, so loadTask is already set by the time the user
                    // scrolls.
                    if (ForumTopicFragment.this.hasMore && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                        if (ForumTopicFragment.this.loading)
                            return;
                        if (ForumTopicFragment.this.loadTask != null && ForumTopicFragment.this.loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            ForumTopicFragment.this.loadTask = new LoadTopicsTask();
                            ForumTopicFragment.this.loadTask.execute();
                        } 
                    }
    			}

    			@Override
    			public void onScrollStateChanged(AbsListView view, int scrollState) {
    			}
    		});

            // On a new fragment hasMore is true, so the footer is created and added here, before
            // any adapter is set.
            if (this.hasMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // When the fragment's view is rebuilt, its fields survive. A finished task therefore
            // means the data is already in the adapter, and the adapter is reattached instead of
            // loaded again. A task that is still running sets up the list itself in onPostExecute.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (ForumTopicFragment.this.adapter != null) {
                        if (ForumTopicFragment.this.adapter.getCount() > 0) {
                            listView.setAdapter(ForumTopicFragment.this.adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(ForumTopicFragment.this.adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(ForumTopicFragment.this.adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation of the view: start loading page 0.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
    	} catch (Exception ex) {
    		ErrorLogger.logException(ex);
    	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 belongs to the new-topic screen. Result code 1 from it triggers the same
        // reset and reload as onRefresh, but without checking whether a load is already running.
        if (requestCode == 4 && resultCode == 1) {
            if (ForumTopicFragment.this.adapter != null) {
                ForumTopicFragment.this.adapter.clear();
                ForumTopicFragment.this.adapter.notifyDataSetChanged();
                ForumTopicFragment.this.listView.setVisibility(View.GONE);
                ForumTopicFragment.this.emptyView.setVisibility(View.GONE);
            }

            ForumTopicFragment.this.page = -1;
            ForumTopicFragment.this.hasMore = true;
            if (ForumTopicFragment.this.listView.getFooterViewsCount() == 0) {
                ForumTopicFragment.this.listView.addFooterView(ForumTopicFragment.this.footerView, null, false);
            }
            ForumTopicFragment.this.loadTask = new LoadTopicsTask();
            ForumTopicFragment.this.loadTask.execute();
        }
    }

    @Override  
    public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	        // The host activity must implement ForumSelectionListener; otherwise attaching fails
	        // with a ClassCastException that names the activity.
	        listener = (ForumSelectionListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
	    }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Context menu selections are offered to each fragment in turn until one returns true, so
    	// only the fragment currently visible to the user acts on them.
    	if (getUserVisibleHint()) {
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    		try {
	            if (item.getItemId() == R.id.menu_toggle_subscribe) {
	            	// info.position counts the header row, so headerCount is subtracted to get the
	            	// adapter index.
	            	toggleSubscribe(info.position - headerCount);
	                return true;
	            } else if (item.getItemId() == R.id.menu_share) {
	            	shareTopic(info.position - headerCount);
	                return true;
	            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {

	                return true;
	            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
	                return true;
	            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
	                return true;
	            }
	            return super.onContextItemSelected(item);
            } catch (Exception ex) {
            	ErrorLogger.logException(ex);
            }
            return super.onContextItemSelected(item);
		} else {
			return false;
		}
	}
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            // mainActivity stays null in any other host, which turns off the toolbar hiding and
            // showing in onUpOrCancelMotionEvent.
            mainActivity = (MainActivity)getActivity();
        }
        // appContext is set here, before onActivityCreated and every later callback that uses it.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    } 
    
    @Override  
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The row's title, when present, becomes the menu header; the adapter index is the
            // list position minus headerCount.
            String menuTitle = ((ForumTopicItem)ForumTopicFragment.this.adapter.getItem(info.position - headerCount)).title;
            if (menuTitle != null) {
                menu.setHeaderTitle(menuTitle);
            }
            getActivity().getMenuInflater().inflate(R.menu.forum_topic_context_menu, menu);
            MenuItem item = menu.findItem(R.id.menu_toggle_subscribe);
            // Subscribing requires a signed-in user, so the toggle is hidden from guests.
            if (!user.isSignedIn()) {
                item.setVisible(false);
            }
        } catch (Exception ex) {
        	ErrorLogger.logException(ex);
        }
    }

    @Override  
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {  
        super.onCreateOptionsMenu(menu, inflater);  
    	inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchItem = menu.findItem(R.id.menu_search);
            if (appContext.settings.getSearchMode() == 1) {
                searchItem.setVisible(true);
            }

            // Search is shown only for signed-in users or on forums that allow guest search, and
            // only in the main activity, where its action view is wired to this fragment. This
            // block sets the item's final visibility in every branch.
            if (user.isSignedIn() || user.isGuestSearchEnabled()) {
                searchItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView)searchItem.getActionView();
                    setupSearchView();
                    searchItem.setVisible(true);
                } else {
                    searchItem.setVisible(false);
                }
            } else {
                searchItem.setVisible(false);
            }



            final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            final MenuItem newTopicItem = menu.findItem(R.id.menu_new_thread);
            // The new-topic action and the floating button are offered only in Browse mode, where
            // a forumId is known.
            newTopicItem.setVisible(displayMode == DisplayMode.Browse);

			showFloatingButton = (displayMode == DisplayMode.Browse);
			if (showFloatingButton) {
				floatingButton.show(false);
			} else {
				floatingButton.hide(false);
			}

            // Icons are tinted white when white text contrasts with the action bar background, and
            // grey otherwise, so they stay readable on either.
            if (ColorUtils.getContrastTextColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, com.just.agentweb.R.color.white);
                newTopicItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newTopicItem, com.just.agentweb.R.color.white);
                searchItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchItem, com.just.agentweb.R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                newTopicItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newTopicItem, R.color.grey600);
                searchItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchItem, R.color.grey600);
            }

            MenuItem subscribeItem = menu.findItem(R.id.menu_toggle_subscribe);
            // Subscribing is offered per row through the context menu, not from the options menu.
            subscribeItem.setVisible(false);

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    } 

    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }
    
    @Override  
    public void onDestroy() {  
    	super.onDestroy();   
    }  
    
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.menu_refresh) {
                // Same guarded reset and reload as onRefresh, without the swipe spinner.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (displayMode == DisplayMode.Subscribed) {
                        appContext.forumManager.clearSubscribedTopics(moduleId);
                    }
                    if (ForumTopicFragment.this.adapter != null) {
                        ForumTopicFragment.this.adapter.clear();
                        ForumTopicFragment.this.adapter.notifyDataSetChanged();
                        ForumTopicFragment.this.listView.setVisibility(View.GONE);
                        ForumTopicFragment.this.emptyView.setVisibility(View.GONE);
                    }

                    ForumTopicFragment.this.page = -1;
                    ForumTopicFragment.this.hasMore = true;
                    if (ForumTopicFragment.this.listView.getFooterViewsCount() == 0) {
                        ForumTopicFragment.this.listView.addFooterView(ForumTopicFragment.this.footerView, null, false);
                    }
                    ForumTopicFragment.this.loadTask = new LoadTopicsTask();
                    ForumTopicFragment.this.loadTask.execute();
                }
        } else if (itemId == R.id.menu_new_thread) {
                // Same choice between sign-in and the new-topic screen as the floating button
                // makes.
                if (ForumTopicFragment.this.user.isSignedIn() != true) {
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", ForumTopicFragment.this.forumId);
                    startActivityForResult(intent, 4);
                }
        }
        // The superclass result is returned even for the items handled above.
        return super.onOptionsItemSelected(item);
    }
    
    @Override  
    public void onPause() {  
        super.onPause();  
    }  

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_refresh);
        // The refresh item is enabled again each time the menu is prepared.
        menuItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }
	
    @Override  
    public void onResume() {
        super.onResume();  
        // Reports this screen to the app's screen tracker each time it resumes.
        appContext.screenTracker.setCurrentScreen(ScreenName.FeedArticleView);

        // The activity may have a search text box in its app bar; tapping it expands this
        // fragment's search item. The box is visible only when the search mode setting is 2.
        TextView searchTextView = (TextView)getActivity().findViewById(R.id.app_bar_search);
        if (searchTextView != null) {
            searchTextView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    searchItem.expandActionView();
                }
            });
            if (appContext.settings.getSearchMode() == 2) {
                searchTextView.setVisibility(View.VISIBLE);
            } else {
                searchTextView.setVisibility(View.GONE);
            }
        }

		// Makes sure this fragment's options menu items are shown.
		setMenuVisibility(true);
    }
    
    @Override  
    public void onStart() {  
        super.onStart();  
    } 

    
    @Override  
    public void onStop() {  
    	super.onStop();  
    } 

    /**
     * Maps a list position, header included, to its child view, or returns null when that row is
     * scrolled out of view. Example: with first visible position 2, position 4 is child 2.
     */
    public final View getVisibleItemView(int index) {
    	try {
	    	if (index < listView.getFirstVisiblePosition() ||
	    			index > listView.getLastVisiblePosition()) {
	    		return null;
	    	}
	    	int offset = index - listView.getFirstVisiblePosition();
	    	return listView.getChildAt(offset);
    	} catch (Exception ex) {
    		ErrorLogger.logException(ex);
    	}
    	return null;
    }

	public final void openForumFromTap(int position) {
		try {
			ForumTopicItem item = this.adapter.getItem(position);
			// Opens the forum with the topic id "-1"; openForum compares the topic id with forumId
			// when choosing which fragment to show.
			this.openForum(moduleId, item.forumId, "-1");
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}


	public final void openTopicFromTap(int position) {
		try {
			ForumTopicItem item = this.adapter.getItem(position);

			if (item == null)
				return;

			// Forum rows and missing items are ignored; only topics are passed to the host.
			if (item.type != ForumTopicItem.ItemType.Topic)
				return;

			// The whole row, permission flags included, is stored in the shared forum state before
			// the listener is called.
			appContext.forumState.selectedItem = item;
			listener.onForumSelected(moduleId, item.forumId, item.topicId);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

    /**
     * Chooses the next screen for a tapped forum and pushes it into the parent fragment's child
     * container, adding it to the back stack so Back returns here.
     */
    public void openForum(Long forumModuleId, String forumId, String topicId) {
        try {
            ForumData user = appContext.forumManager.getForum(forumModuleId);
            Forum currentForum = appContext.forumManager.getForum(forumModuleId, forumId);
            // A forum id the manager does not know does nothing.
            if (currentForum == null) {
                return;
            }
            boolean isContains = false;
            // For a forum that is not a category, checks whether its id appears in the module's
            // forum list.
            if (!currentForum.isCategory) {
                for (Forum f:user.forums) {
                    if (f.id.equals(forumId)) {
                        isContains = true;
                        break;
                    }

                }
            }
            // A non-category forum that is missing from that list, or a call where topicId ==
            // forumId, opens another topic list in Browse mode; categories and listed forums open
            // a browse fragment. The two fragments take different argument keys, and each key set
            // must match what that fragment reads.
            if ((!currentForum.isCategory && !isContains) || topicId == forumId) {
                ForumTopicFragment fragment = new ForumTopicFragment();
                Bundle arguments = new Bundle();
                arguments.putString("ARG_FORUM_ID", forumId);
                arguments.putLong("ARG_MODULE_ID", forumModuleId);
                arguments.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(arguments);
                // This fragment must sit inside a parent fragment whose child container has the id
                // forum_topic_root_frame.
                FragmentTransaction trans = getParentFragment().getChildFragmentManager().beginTransaction();
                trans.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                trans.addToBackStack("ForumTopicFragment");
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                trans.commit();
            } else {
                ForumBrowseFragment fragment = new ForumBrowseFragment();
                Bundle arguments = new Bundle();
                arguments.putString("ForumId", forumId);
                arguments.putLong("ModuleId", forumModuleId);
                fragment.setArguments(arguments);
                FragmentTransaction trans = getParentFragment().getChildFragmentManager().beginTransaction();
                trans.replace(R.id.forum_topic_root_frame, fragment, "ForumBrowseFragment");
                trans.addToBackStack("ForumBrowseFragment");
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                trans.commit();
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void setupSearchView() {
        try {
            // Aligns and directs text by locale, starts collapsed to an icon, and links the view
            // to the activity's searchable configuration when the search service is available.
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager
                        .getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            // This fragment receives the submit, text-change and close events.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void shareTopic(int index) {
        try {
            ForumTopicItem item = this.adapter.getItem(index);
            if (item == null) {
                return;
            }
            if (item.type != ForumTopicItem.ItemType.Topic) {
                return;
            }
            // The shared text is the title, a blank line, and then the topic link built from the
            // forum session.
            String shareUrl = ForumApi.buildTopicUrl(user, item.topicId, item.title, item.forumId, item.isAnnouncement);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + shareUrl);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error ex) {
            // Errors are caught and logged as well, so a failing share is only recorded.
            ErrorLogger.logException(ex);
        }
    }

	public final void toggleSubscribe(int index) {
		try {
			ForumTopicItem item = this.adapter.getItem(index);
			// The visible row's icon changes at once, before the request is sent;
			// ToggleSubscribeTask then flips the item's flag and restores it if the call fails.
			// index + headerCount turns the adapter index back into a list position for the child
			// lookup.
			if (item.isSubscribed) {
				((ImageView)getVisibleItemView(index + headerCount).findViewById(R.id.subscribe_icon)).setVisibility(View.GONE);
			} else {
				((ImageView)getVisibleItemView(index + headerCount).findViewById(R.id.subscribe_icon)).setVisibility(View.VISIBLE);
			}
			ToggleSubscribeTask updateReadStateTask = new ToggleSubscribeTask(index);
			updateReadStateTask.execute();
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		} catch (Error er) {
			ErrorLogger.logException(er);
		}
	}

    public final void fadeOutProgressBar() 
    {
        try {
	        // getView() returns null once the fragment's view is gone, for example when a task
	        // finishes after the view was destroyed; in that case nothing is animated.
	        if (getView() != null) {
	        	ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);
	        	Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
	        	fadeOut.setAnimationListener(new HideProgressListener(progressBar));
	        	// The bar fades out, and HideProgressListener sets it to GONE when the animation
	        	// ends.
	        	progressBar.startAnimation(fadeOut);
	        }
        } catch (Exception ex) {
        	ErrorLogger.logException(ex);
        }
    }
    
    public final void showProgressBar() 
    {
    	try {
    		// Shows the bar immediately; the matching hide is animated by fadeOutProgressBar.
    		ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progress);
    		progressBar.setVisibility(View.VISIBLE);
    	} catch (Exception ex) {
    		ErrorLogger.logException(ex);
    	}
    }

	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// Scrolling up hides the floating button and scrolling down shows it, with animation. This
		// happens only in Browse mode and only when the button is not already in that state.
		if (scrollState == ScrollState.UP) {
			if (showFloatingButton) {
				if (!floatingButton.isHidden()) {
					floatingButton.hide(true);
				}
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (showFloatingButton) {
				if (floatingButton.isHidden()) {
					floatingButton.show(true);
				}
			}
		}

		// In the main activity, the toolbar and the scroll overlay follow the same direction rule,
		// again acting only when the toolbar's state would change.
		if (mainActivity != null) {
			if (scrollState == ScrollState.UP) {
				if (mainActivity.isToolbarShown() == true) {
					mainActivity.hideToolbar(null);
					appContext.scrollOverlay.hide();
				}
			} else if (scrollState == ScrollState.DOWN) {
				if (mainActivity.isToolbarShown() == false) {
					mainActivity.showToolbar(null);
					appContext.scrollOverlay.show();
				}
			}
		}
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		swipeRefreshLayout = (MultiSwipeRefreshLayout)view.findViewById(R.id.swipe_container);
		// Pulling down to refresh calls onRefresh on this fragment.
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
				android.R.color.holo_blue_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		// The refresh indicator travels from the start margin to the end margin, both shifted down
		// by the action bar height plus 50 dp. Example: a 56 dp action bar gives a 106 dp shift.
		int progressTopMargin = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
		swipeRefreshLayout.setProgressViewOffset(false, swipeStart + progressTopMargin, progressTopMargin + swipeEnd);
        // Both the list and the empty view are passed as swipeable children, since one of them is
        // shown in place of the other.
        swipeRefreshLayout.setSwipeableChildren(R.id.list, R.id.empty);

		// The background color follows the current theme.
		if (appContext.themeManager.isDarkTheme()) {
			swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		} else {
			swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}
}
