/*
 * Renders a home list of HomeItem entries as four kinds of row, chosen by the item's type string:
 * a header, a group title, a search box, and regular items with subtitle, badge and thumbnail. The
 * search row forwards submitted and cleared queries to the HomeData source, and new contents come
 * in through setItems. setItems diffs the old and new contents and refills the shared list in
 * place, while refreshItem rebinds one entry. Theme darkness and the tab bar choice are fixed when
 * the adapter is built.
 */
package app.explore.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.core.util.ErrorLogger;
import app.feed.list.HomeData;
import app.feed.list.HomeData.HomeItem;
import app.core.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;
import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public ApplicationContext context;
	public int layoutRes;
	/**
	 * Set only in the constructor, so binds keep using the theme that was current at that time.
	 */
	public boolean isDark;
	public List<HomeItem> items;
	public ResizeOptions imageSize;
	/**
	 * Title size in dp: 13, or 15 on tablets, since 1.2 × 13 = 15.6 is cut to 15 by the int cast.
	 */
	public int textSize;
	public HomeData dataSource;
	public boolean showTabBar;

	public HomeListAdapter(ApplicationContext context, HomeData dataSource, List<HomeItem> items, int layoutRes, boolean showTabBar, boolean isDark)
	{
		this.context = context;
		this.items = items;
		this.layoutRes = layoutRes;
		this.isDark = isDark;
		this.dataSource = dataSource;
		this.showTabBar = showTabBar;
		int size = DisplayUtils.dpToPx(context, 150);
		imageSize = new ResizeOptions(size, size);
		textSize = 13;
		if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet))
			textSize = (int)(1.2f * textSize);
	}

	/**
	 * No null guard here, so the list must be set and the position in range.
	 */
	public HomeItem getItem(int position)
	{
		return items.get(position);
	}

	/**
	 * indexOf matches by HomeItem.equals; null input or an item not in the list does nothing.
	 */
	public void refreshItem(HomeItem item)
	{
		if (items != null && item != null)
		{
			int index = items.indexOf(item);
			if (index >= 0)
			{
				// The item is passed as a payload, but only the two-argument onBindViewHolder is
				// overridden, so RecyclerView still fully rebinds that row.
				notifyItemChanged(index, item);
			}
		}
	}

	public void setItems(List<HomeItem> newItems) {
		// The current list is handed over before it is cleared. Because clear and addAll work on
		// the same list object, newItems must be a different list. Passing items itself would leave
		// it empty.
		DiffUtil.calculateDiff(new HomeDiffCallback(newItems, items)).dispatchUpdatesTo(this);
		// The list object is kept and refilled rather than replaced, so any other holder of the
		// same reference sees the new contents.
		this.items.clear();
		this.items.addAll(newItems);
	}

	@Override
	public int getItemCount()
	{
		if (items != null)
		{
			return items.size();
		}
		return 0;
	}

	// 0 = header, 2 = group title, 3 = search box, 1 = regular item
	@Override
	public int getItemViewType(int position)
	{
		// Only called for positions below getItemCount, which is 0 when items is null, so the list
		// is present here. A null type falls through to a regular item.
		HomeItem item = items.get(position);
		if (item.type != null && item.type.equals("_HEADER"))
		{
			return 0;
		}
		if (item.type != null && item.type.equals("_GROUP"))
		{
			return 2;
		}
		if (item.type != null && item.type.equals("_SEARCH"))
		{
			return 3;
		}
		return 1;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
	{
		HomeItem item = items.get(position);
		// Header rows take no data; their content comes from the layout picked in
		// onCreateViewHolder.
		if (item.type != null && item.type.equals("_HEADER"))
		{
		}
		else if  (item.type != null && item.type.equals("_GROUP"))
		{
			GroupViewHolder groupHolder = (GroupViewHolder) holder;
			groupHolder.titleView.setText(item.title);
			if (isDark)
			{
				groupHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
			}
			else
			{
				groupHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
			}
		}
		else if (item.type != null && item.type.equals("_SEARCH"))
		{
			final SearchViewHolder searchHolder = (SearchViewHolder) holder;

			// The clear icon goes to the side where text ends: left for right-to-left layouts.
			if (context.isRtl())
			{
				searchHolder.searchView.setClearIconLocation(ClearableEditText.Location.LEFT);
			}
			else
			{
				searchHolder.searchView.setClearIconLocation(ClearableEditText.Location.RIGHT);
			}

			// Listeners are set again on each bind and replace those from an earlier bind of the
			// recycled view.
			searchHolder.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Only the search action runs a query, with trimmed text, and hides the
					// keyboard; returning false for other actions lets the editor handle them
					// itself.
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						dataSource.search(v.getText().toString().trim());
						((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchHolder.searchView.getWindowToken(), 0);
						return true;
					}
					return false;
				}
			});

			searchHolder.searchView.setListener(new ClearableEditText.Listener() {
				@Override
				public void didClearText() {
					// Clearing the text sends a null query, not an empty string.
					dataSource.search(null);
				}
			});
			
			if (isDark)
			{
				searchHolder.searchView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
			}
			else
			{
				searchHolder.searchView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
			}
		}
		else
		{
			ItemViewHolder itemHolder = (ItemViewHolder) holder;
			itemHolder.titleView.setText(item.title);
			
			if (isDark)
			{
				itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
				itemHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
			}
			else
			{
				itemHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
				itemHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
			}

			itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			// Tablet titles are bold as well as larger.
			if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet))
				itemHolder.titleView.setTypeface(null, Typeface.BOLD);
				
			if (TextUtils.isEmpty(item.subtitle))
			{
				itemHolder.subtitleView.setVisibility(View.GONE);
			}
			else
			{
				itemHolder.subtitleView.setVisibility(View.VISIBLE);
				itemHolder.subtitleView.setText(item.subtitle);
			}

			// A null badge text hides the badge. The selected check below runs after this step, so
			// for a selected item its mark takes the place of badgeText.
			if (item.badgeText == null)
			{
				itemHolder.badge.hide(false);
			}
			else
			{
				itemHolder.badge.setBadgeText(item.badgeText);
			}

			// Selected items get a check mark badge and a highlighted background
			if (item.selected)
			{
				itemHolder.badge.setBadgeText("\u221A");
				itemHolder.itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
			}
			else
			{
				itemHolder.badge.setBadgeText(item.badgeText);
				itemHolder.itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
			}
			
			// Each URL becomes a request resized to imageSize, a 150 dp square. A URL that fails
			// to parse or build is logged and skipped, so one bad URL does not hide the rest.
			List<ImageRequest> imageRequestList = new ArrayList<ImageRequest>();
			if (item.imageUrls != null && item.imageUrls.size() > 0)
			{
				for (String url : item.imageUrls)
				{
					try
					{
						ImageRequest imageRequest = ImageRequestBuilder
							.newBuilderWithSource(Uri.parse(url))
							.setLocalThumbnailPreviewsEnabled(false)
							.setResizeOptions(imageSize)
							.build();
						imageRequestList.add(imageRequest);
					}
					catch (Exception e)
					{
						ErrorLogger.logException(e);
					}
				}
			}

			final ImageRequest[] imageRequests = imageRequestList.toArray(new ImageRequest[imageRequestList.size()]);
			// The thumbnail gets a controller and is shown only when at least one request was
			// built; otherwise it is hidden.
			if (imageRequests.length > 0)
			{
				// Fresco tries the requests in list order and shows the first one that loads;
				// false means it does not first check for a cached copy. The old controller is
				// reused for the recycled view.
				DraweeController ctrl = Fresco.newDraweeControllerBuilder()
					.setFirstAvailableImageRequests(imageRequests, false)
					.setAutoPlayAnimations(false)
					.setOldController(itemHolder.thumbView.getController())
					.build();
				itemHolder.thumbView.setController(ctrl);

				itemHolder.thumbView.setVisibility(View.VISIBLE);
			}
			else
			{
				itemHolder.thumbView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if (viewType == 0)
		{
			// The header layout depends on showTabBar and is chosen once for each header view
			// created.
			View view = LayoutInflater.from(parent.getContext()).inflate(showTabBar ? R.layout.home_list_header_footer : R.layout.home_list_header_footer_notabbar, parent, false);
			HeaderViewHolder holder = new HeaderViewHolder(view);
			return holder;
		}
		else if (viewType == 2)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
			// The accent color is applied once, when the group view is created, not on rebind.
			view.findViewById(R.id.group_title_tag).setBackgroundColor(context.themeManager.getAccentColor());
			GroupViewHolder holder = new GroupViewHolder(view);
			return holder;
		}
		else if (viewType == 3)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);
			SearchViewHolder searchHolder = new SearchViewHolder(view);
			return searchHolder;
		}
		else
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
			ItemViewHolder holder = new ItemViewHolder(view);
			// These theme colors replace the resource defaults set in ItemViewHolder because they
			// are applied after its constructor runs.
			holder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
			holder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
			return holder;
		}
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder
	{
		public RelativeLayout itemRoot;
		public MaterialCardView cardView;
		public TextView titleView;
		public TextView subtitleView;
		public SimpleDraweeView thumbView;
		public LinearLayout thumbWrap;
		public Badge badge;

		public ItemViewHolder(View view)
		{
			super(view);
			itemRoot = (RelativeLayout) view.findViewById(R.id.home_item_root);
			cardView = (MaterialCardView) view.findViewById(R.id.card_view);
			titleView = (TextView) view.findViewById(R.id.home_item_title);
			subtitleView = (TextView) view.findViewById(R.id.home_item_subtitle);
			thumbView = (SimpleDraweeView) view.findViewById(R.id.home_item_thumb);
			
			thumbWrap = (LinearLayout) view.findViewById(R.id.home_item_thumb_wrap);
			// The badge is attached to the thumbnail wrapper with no padding, shadow or offset,
			// and takes its default colors from resources.
			badge = new QBadgeView(view.getContext())
				.setBadgePadding(0.0F, true)
				.setBadgeTextSize(17.0F, true)
				.setBadgeTextColor(view.getContext().getResources().getColor(R.color.explore_badge_text_color))
				.setBadgeBackgroundColor(view.getContext().getResources().getColor(R.color.explore_badge_bg_color))
				.setShowShadow(false)
				.setGravityOffset(0.0F, 0.0F, true)
				.bindTarget(thumbWrap);
		}
	}

	public static class HeaderViewHolder extends RecyclerView.ViewHolder
	{
		public HeaderViewHolder(View view)
		{
			super(view);
		}
	}

	public static class GroupViewHolder extends RecyclerView.ViewHolder
	{
		public TextView titleView;

		public GroupViewHolder(View view)
		{
			super(view);
			titleView = (TextView) view.findViewById(R.id.group_title);
		}
	}
	
	public static class SearchViewHolder extends RecyclerView.ViewHolder
	{
		public ClearableEditText searchView;

		public SearchViewHolder(View view)
		{
			super(view);
			searchView = (ClearableEditText) view.findViewById(R.id.search_edittext);
		}
	}
}
