/*
 * Shows a paged list of one forum module's conversations and lets the user open one, refresh the
 * list or start a new conversation. onActivityCreated builds the list with a header spacer and a
 * loading footer, then starts a ConversationLoadTask. Each successful task fetches the page after
 * pageIndex, appends it to the shared ConversationAdapter and updates hasMore. Scrolling to the
 * last row starts the next task only while hasMore is set and the previous task has finished.
 * Refresh and a new-conversation result both clear the adapter, reset pageIndex and hasMore,
 * restore the footer and reload from page 0; row taps go to the host activity's
 * OnConversationSelectedListener.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.core.api.forum.ApiResult;
import app.core.common.BackgroundTask;
import app.core.common.MenuIconTinter;
import app.core.model.forum.Conversation;
import app.core.model.forum.ConversationPage;
import app.core.data.forum.ForumData;
import app.core.util.ColorUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.core.util.FormatUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ConversationBoxFragment extends Fragment {
	/**
	 * Set in onAttach from the host activity; openConversation reports each tapped conversation
	 * through it.
	 */
	public OnConversationSelectedListener listener;

	public ApplicationContext appContext;
	public long moduleId;
	public ForumData forumModule;

	public TextView emptyView;
	public ListView listView;
	public View footerView;
	/**
	 * Index of the last page loaded successfully, with -1 meaning none, so the next request asks
	 * for page 0. It only advances on success, so after a failed load the next task asks for the
	 * same page again.
	 */
	public int pageIndex = -1;
	public int pageSize = 20;
	/**
	 * Cleared once a page returns fewer than pageSize items. After that the footer is removed and
	 * scrolling starts no more loads, until a reload from the first page sets it again.
	 */
	public boolean hasMore = true;
	public boolean loading = false;
	/**
	 * Most recent load task. Its status keeps a second load from starting while one runs, and the
	 * scroll listener needs it to be non-null and FINISHED before paging.
	 */
	public ConversationLoadTask loadTask;
	/**
	 * Created from the first successful page and kept across reloads, which clear it instead of
	 * replacing it.
	 */
	public ConversationAdapter adapter;

	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	/**
	 * Reads the actionBarSize attribute from the activity's styled attributes as a pixel size,
	 * giving -1 if it is not defined; used to size the list's header spacer.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		int[] attribute = new int[] { com.just.agentweb.R.attr.actionBarSize };
		TypedArray array = getActivity().obtainStyledAttributes(tv.data,
				attribute);
		actionBarHeight = array.getDimensionPixelSize(0, -1);
		array.recycle();
		return actionBarHeight;
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	public class ViewHolder {
		public TextView authorView;
		public SimpleDraweeView iconView;
		public TextView timeView;
		public TextView titleView;
		public TextView shortContentView;
	}

	/**
	 * Sets the bar to GONE only when the fade-out ends, so the fade is seen before the view
	 * disappears.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			this.progressBar.setVisibility(ProgressBar.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Does nothing when the fragment has no view; any exception while finding or animating the bar
	 * is logged, not thrown.
	 */
	public final void hideProgressBar() {
		try {
			if (getView() != null) {
				ProgressBar progressBar = (ProgressBar) getView()
						.findViewById(R.id.progress);
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.fade_out_fast);
				fadeOutAnimation
						.setAnimationListener(new HideProgressListener(
								progressBar));
				progressBar.startAnimation(fadeOutAnimation);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Fetches one page. A task is executed once, so each load creates a new instance.
	 */
	public class ConversationLoadTask extends
			BackgroundTask<Void, Void, ApiResult<ConversationPage>> {
		@Override
		public void onPreExecute() {
			// Hides the empty message so it does not show together with the spinner.
			emptyView.setVisibility(TextView.GONE);
			showProgressBar();
		}

		@Override
		public ApiResult<ConversationPage> doInBackground(Void... params) {
			try {
				// Reads pageIndex without changing it; onPostExecute increments it only after
				// success, e.g. pageIndex -1 requests page 0 and then becomes 0.
				int newPageIndex = pageIndex + 1;
				return appContext.forumManager.getConversations(moduleId, newPageIndex, pageSize);
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				// A null result takes the error branch of onPostExecute, the same as an
				// unsuccessful ApiResult.
				return null;
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(ApiResult<ConversationPage> result) {
			// The fragment may have been detached while the request ran, and touching views or
			// calling getString would then fail.
			if (!isAdded()) {
				return;
			}
			if (result != null && result.success && result.data != null
					&& result.data.conversations != null
					&& result.data.conversations.size() >= 0) {
				pageIndex++;
				// The first successful page creates the adapter with that page's list, choosing
				// the dark or light card layout once, here.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext,
								R.layout.forum_conversation_box,
								result.data.conversations,
								R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext,
								R.layout.forum_conversation_box,
								result.data.conversations,
								R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					// Later pages are appended; the adapter is reattached if the current ListView
					// has none, e.g. after its view was rebuilt.
					adapter.addAll(result.data.conversations);
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// A short page ends paging: with pageSize 20, a page of 7 clears hasMore and
				// removes the footer, while a full page of 20 keeps it set, so one more request is
				// needed to find the end.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}
				if (!hasMore) {
					listView.removeFooterView(footerView);
				}
				// A first page with no conversations shows the empty message instead of a blank
				// list.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(ListView.GONE);
					emptyView.setVisibility(TextView.VISIBLE);
				} else {
					listView.setVisibility(ListView.VISIBLE);
					emptyView.setVisibility(TextView.GONE);
				}

				// On the first page the list jumps to the first row after the header spacer, which
				// matters when a refresh starts from a scrolled position.
				if (pageIndex == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				hideProgressBar();
			} else {
				// On failure, existing rows stay visible and only an empty list falls back to the
				// empty message; the server's message is shown when present, else a generic one.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(ListView.GONE);
					emptyView.setVisibility(TextView.VISIBLE);
				}
				String errorMessage = getString(R.string.standard_error_message);
				if (result != null && result.message != null && result.message.length() > 0) {
					errorMessage = result.message;
				}
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG)
						.show();
			}
			hideProgressBar();
		}
	}

	public class ConversationAdapter extends ArrayAdapter<Conversation> {
		public int layoutResId;
		public List<Conversation> items;
		public ApplicationContext appContext;
		public LayoutInflater inflater;

		/**
		 * textViewResourceId only goes to the ArrayAdapter parent; rows are inflated from
		 * _layoutResId in getView.
		 */
		public ConversationAdapter(Context context, int textViewResourceId,
				List<Conversation> objects, int _layoutResId) {
			super(context, textViewResourceId, objects);
			appContext = (ApplicationContext) context.getApplicationContext();
			items = objects;
			layoutResId = _layoutResId;
			inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;

				if (convertView == null) {
					convertView = inflater.inflate(layoutResId, null, false);
					holder = new ViewHolder();
					holder.authorView = (TextView) convertView
							.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) convertView
							.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) convertView
							.findViewById(R.id.conversationtitle);
					holder.shortContentView = (TextView) convertView
							.findViewById(R.id.shortcontent);
					holder.iconView = (SimpleDraweeView) convertView
							.findViewById(R.id.usericon);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				Conversation item = items.get(position);
				String pic = null;
				String author = null;
				// Author name and avatar come from the participants entry keyed by authorId; the
				// username is stored as bytes and decoded with the platform default charset.
				if (item.participants != null) {
					if (item.participants.containsKey(item.authorId)) {
						HashMap participant = (HashMap) item.participants.get(item.authorId);
						if (participant.containsKey("icon_url")) {
							pic = (String) participant.get("icon_url");
						}
						if (participant.containsKey("username")) {
							author = new String((byte[]) participant.get("username"));
						}
					}

					// A non-empty icon URL loads through Fresco, passing the old controller so a
					// recycled row swaps its image; otherwise a theme-matched default avatar
					// replaces whatever the recycled row showed.
					if (pic != null && pic.length() > 0) {
						Uri uri = Uri.parse(pic);
						DraweeController controller = Fresco
								.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true)
								.setOldController(holder.iconView.getController()).build();
						holder.iconView.setController(controller);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.iconView
									.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.iconView
									.setImageResource(R.drawable.default_avatar_light);
						}
					}
				} else if (appContext.themeManager.isDarkTheme()) {
					holder.iconView.setImageResource(R.drawable.default_avatar_dark);
				} else {
					holder.iconView.setImageResource(R.drawable.default_avatar_light);
				}

				// Falls back to the raw authorId when no username was found in the participants.
				if (author == null) {
					author = item.authorId;
				}

				holder.authorView.setText(author);

				// Conversations updated today show only the time and older ones only the date,
				// both in the device's default time zone.
				if (item.lastUpdate != null) {
					holder.timeView.setVisibility(TextView.VISIBLE);
					if (FormatUtils.isSameDay(item.lastUpdate, new Date())) {
						holder.timeView
								.setText(FormatUtils.formatTime(
										appContext, item.lastUpdate,
										TimeZone.getDefault()));
					} else {
						holder.timeView.setText(FormatUtils.formatDate(appContext, item.lastUpdate,
								TimeZone.getDefault()));
					}
				} else {
					// The text is cleared rather than the view hidden, so a recycled row never
					// keeps another conversation's time.
					holder.timeView.setVisibility(TextView.VISIBLE);
					holder.timeView.setText("");
				}

				// Colours are applied on every bind, not only when a row is inflated, following
				// the current theme.
				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
					holder.shortContentView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
					holder.shortContentView.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
				}

				// A missing or empty title collapses the title view so no blank line is left.
				if (item.title != null && item.title.length() > 0) {
					holder.titleView.setVisibility(TextView.VISIBLE);
					holder.titleView.setText(item.title);
				} else {
					holder.titleView.setVisibility(TextView.GONE);
				}

			} catch (Exception ex) {
				// A bind error is logged and the partly filled row is still returned instead of
				// crashing the list.
				ErrorLogger.logException(ex);
			}

			return convertView;
		}
	}

	/**
	 * Unlike hideProgressBar this does not check for a view; a null view throws, and that is
	 * logged.
	 */
	public final void showProgressBar() {
		try {
			ProgressBar progressBar = (ProgressBar) getView().findViewById(
					R.id.progress);
			progressBar.setVisibility(ProgressBar.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Fails fast with a ClassCastException when the host activity does not implement the
			// listener interface.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
		// fragment.
		this.setHasOptionsMenu(true);
		// The load task and adapter both use this for the forum and theme managers.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.forum_conversation_box, null);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
	public void onActivityCreated(Bundle savedInstanceState) {
		// Wires up the list and starts or restores loading. All steps share one try, so a failure
		// at any step, such as a missing action bar, is logged and the steps after it are skipped.
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		try {
			ActionBar actionBar = ((AppCompatActivity) getActivity())
					.getSupportActionBar();

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// getLong returns 0 when the "ARG_MODULE_ID" argument is absent.
			moduleId = getArguments().getLong("ARG_MODULE_ID");
			forumModule = appContext.forumManager.getForum(moduleId);

			emptyView = (TextView) view.findViewById(R.id.empty);
			emptyView.setVisibility(TextView.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_light));
			}

			listView = (ListView) view.findViewById(R.id.list);

			// Hide List
			listView.setVisibility(ListView.GONE);

			// The header spacer is the action bar height plus 2dp, so the first row starts below
			// the action bar. As a header it takes list position 0, which is why openConversation
			// subtracts one.
			View spacer = new View(getActivity());
			spacer.setLayoutParams(new android.widget.AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight()
							+ DisplayUtils.dpToPx(appContext, 2)));
			spacer.setMinimumHeight(getActionBarHeight());
			spacer.setClickable(true);
			listView.addHeaderView(spacer);

			listView.setOnItemClickListener(new ListView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					openConversation(position);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Fires when the last list row, footer included, is visible: with a header, 20
					// rows and a footer, first visible 6 plus 16 visible equals the total of 22.
					if (hasMore) {
						if (visibleItemCount > 0
								&& totalItemCount > 0
								&& ((firstVisibleItem + visibleItemCount) == totalItemCount)) {
							if (!loading) {
								// Needs an earlier task that has finished; onScroll runs many
								// times per scroll, and this check keeps it to one load at a time.
								if (loadTask != null && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
									loadTask = new ConversationLoadTask();
									loadTask.execute();
								}
							}
						}
					}
				}
			});

			// The footer is added as a non-selectable row before any adapter is set, an order
			// older ListView versions require.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// An existing task means this instance has loaded before and only its view was
			// rebuilt. A finished task's adapter is put on the new ListView, while a running task
			// attaches it itself in onPostExecute; with no task yet, the first load starts.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(ListView.VISIBLE);
							emptyView.setVisibility(TextView.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(ListView.GONE);
							emptyView.setVisibility(TextView.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(ListView.GONE);
						emptyView.setVisibility(TextView.VISIBLE);
					}
				}
			} else {
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * itemIndex is the ListView position, which counts the header spacer, so position 1 is adapter
	 * item 0. The conversation is stored in the shared forum state before the listener is told, so
	 * the receiver can read it from there.
	 */
	public final void openConversation(int itemIndex) {
		Conversation item = (Conversation) adapter
				.getItem(itemIndex - 1);

		appContext.forumState.currentConversation = item;

		listener.onConversationSelected(moduleId, item.id);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request code 8 is the one onOptionsItemSelected uses to start the new-conversation
		// screen; result code 1 reloads from page 0.
		if (requestCode == 8) {
			if (resultCode == 1) {
				// Clean adapter
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(ListView.GONE);
					emptyView.setVisibility(TextView.GONE);
				}
				// Mirrors the refresh action: pageIndex -1 so the next task requests page 0,
				// hasMore set again, and the footer restored if a short page removed it.
				pageIndex = -1;
				hasMore = true;
				if (listView.getFooterViewsCount() == 0) {
					listView.addFooterView(footerView, null, false);
				}

				// Reload
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
			MenuItem newConversationMenu = menu.findItem(R.id.menu_new_conversation);
			// Icons are white on an action bar whose text is white, else grey.
			if (ColorUtils.getContrastTextColor(appContext.themeManager
					.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
				refreshMenu.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshMenu, com.just.agentweb.R.color.white);
				newConversationMenu.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newConversationMenu, com.just.agentweb.R.color.white);
			} else {
				refreshMenu.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, refreshMenu,
						R.color.grey600);
				newConversationMenu.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, newConversationMenu,
						R.color.grey600);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	// Runs when Menu Buttons is clicked
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// Refresh is ignored while a load is still running, so two tasks never append to the
			// same adapter.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
				// Clean adapter
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(ListView.GONE);
					emptyView.setVisibility(TextView.GONE);
				}
				pageIndex = -1;
				hasMore = true;
				if (listView.getFooterViewsCount() == 0) {
					listView.addFooterView(footerView, null, false);
				}

				// Reload
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			break;
		case R.id.menu_new_conversation:
			// Signed-out users go to the sign-in screen; signed-in users open the composer through
			// the activity with request code 8, which onActivityResult handles.
			if (!forumModule.isSignedIn()) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);
			} else {
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				getActivity().startActivityForResult(intent, 8);
			}
		}

		// Falls through to the superclass for every item, handled or not, and returns its result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
		// The refresh item is enabled again each time the menu is prepared.
		refreshMenu.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Inform system to re-create menu
		setMenuVisibility(true);
	}
}
