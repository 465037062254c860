/*
 * Feeds a RecyclerView of explore entries whose type string picks one of four row kinds: a header,
 * a group title, a search box, or an item card with a title, a badge and a thumbnail.
 * getItemViewType turns each entry into a numeric code, and onCreateViewHolder inflates the
 * matching layout and holder for that code. onBindViewHolder reads the same type string again to
 * cast the holder back, so all three must agree on the mapping. Item thumbnails load through
 * Fresco using one resize size fixed in the constructor. updateItems and refreshItem change the
 * shared list and notify the view only of the rows that differ.
 */
package app.explore.list;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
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
import app.feed.list.ExploreSection;
import app.core.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;
import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class ExploreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter reads and changes this list in place, and updateItems clears and refills it. It
     * must therefore be a mutable list, and it stays shared with whoever passed it to the
     * constructor.
     */
    public List<ExploreSection.ExploreItem> items;
    public ApplicationContext context;
    public int layoutId;
    public ExploreSection owner;
    /**
     * Square decode size in pixels for every thumbnail request. It is converted from 150 dp once
     * at construction so that each bind reuses the same ResizeOptions.
     */
    public ResizeOptions imageSize;
    /**
     * Title size in dp, applied on every item bind.
     */
    public int textSize;

    public ExploreListAdapter(ApplicationContext context, ExploreSection owner, List<ExploreSection.ExploreItem> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.owner = owner;
        int imageSize = DisplayUtils.dpToPx(context, 150);
        this.imageSize = new ResizeOptions(imageSize, imageSize);
        this.textSize = 13;
        //Tablet
        if(context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
            // On tablets 13 × 1.2 = 15.6, and the int cast truncates it to 15.
            this.textSize = (int)(this.textSize*1.2f);
        }
    }

    /**
     * Has no null or range check, so an out-of-range position throws, unlike getItemCount.
     */
    public ExploreSection.ExploreItem getItem(int position) {
        return items.get(position);
    }

    public List<ExploreSection.ExploreItem> getItems() {
        return items;
    }

    /**
     * indexOf matches by equals, so only the first equal row is refreshed, and an entry not in the
     * list is ignored. The entry goes in as the change payload, but onBindViewHolder here takes no
     * payloads, so the row is rebound in full.
     */
    public void refreshItem(ExploreSection.ExploreItem item) {
        if (items != null && item != null) {
            int index = items.indexOf(item);
            if (index >= 0) {
                notifyItemChanged(index, item);
            }
        }
    }

    /**
     * Diffs the new entries against the current contents and dispatches the inserts, removals and
     * moves to the view, then copies the new entries into the existing list object. The diff has
     * to come before clear, because the old contents are gone afterwards. The list field keeps its
     * identity, so the caller's reference sees the update.
     */
    public void updateItems(List<ExploreSection.ExploreItem> items) {
        DiffUtil.calculateDiff(new HomeDiffCallback(items, this.items)).dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of throwing.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Mapping: "_HEADER" gives 0, "_GROUP" gives 2, "_SEARCH" gives 3, and anything else,
        // including a null type, gives 1. onCreateViewHolder must use the same numbers.
        ExploreSection.ExploreItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0; // Header
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2; // Group
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            return 3; // Search
        } else {
            return 1; // Item
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The branch comes from the type string again, in the same order as getItemViewType, so
        // each cast below receives the holder class that onCreateViewHolder built for that code.
        ExploreSection.ExploreItem item = items.get(position);
        //Header
        if (item.type != null && item.type.equals("_HEADER")) {
            // headers need no binding
        }
        //Group
        else if (item.type != null && item.type.equals("_GROUP")) {
            GroupHolder viewHolder = (GroupHolder) holder;
            viewHolder.groupTitle.setText(item.title);
        }
        //Search
        else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchHolder viewHolder = (SearchHolder) holder;
            // Puts the clear icon at the start side of the field: on the left for right-to-left
            // layouts, on the right otherwise.
            if (context.isRtl()) {
                viewHolder.searchEditText.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                viewHolder.searchEditText.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            // Set on every bind, which replaces any listener left from the holder's previous
            // binding.
            viewHolder.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the search action is consumed, by hiding the keyboard and returning
                    // true. Any other action returns false so the field's default handling still
                    // runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        //hide keyboard
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(viewHolder.searchEditText.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });

            viewHolder.searchEditText.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {

                }
            });


        }
        //Item
        else {
            ItemHolder viewHolder = (ItemHolder) holder;
            viewHolder.titleView.setText(item.title);
            // Color, size and typeface are set on each bind because a recycled holder keeps
            // whatever the previous row left on it.
            if (context.themeManager.isDarkTheme()) {
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            viewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

            //Tablet
            if(context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
                viewHolder.titleView.setTypeface(null, Typeface.BOLD);
            }
            // With no badge text the badge is hidden. The selection branch below still sets the
            // badge text afterwards in both of its cases.
            if (item.badgeText == null) {
                viewHolder.badge.hide(false);
            } else {
                viewHolder.badge.setBadgeText(item.badgeText);
            }


            // A selected row shows a fixed marker character in the badge and a highlight
            // background. An unselected row gets its own badge text and the normal background
            // back, so a reused holder does not keep the previous row's selection look.
            if (item.selected) {
                viewHolder.badge.setBadgeText("\u221a");
                viewHolder.itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                viewHolder.badge.setBadgeText(item.badgeText);
                viewHolder.itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }


            // Builds one request per image URL, in list order. A URL that fails to parse or build
            // is logged and skipped, so the remaining URLs still get a chance.
            List<ImageRequest> requests = new ArrayList();
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for (String url : item.imageUrls) {
                    try {
                        Uri uri = Uri.parse(url);
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                                .setLocalThumbnailPreviewsEnabled(false)
                                .setResizeOptions(imageSize)
                                .build();
                        requests.add(request);
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }

                }
            }

            ImageRequest[] imageRequests = requests.toArray(new ImageRequest[requests.size()]);


            if (imageRequests.length > 0) {


                // Fresco shows the first request in the array that can be served, trying them in
                // order. Passing the holder's old controller lets Fresco reuse it. When no URL
                // produced a request, the thumbnail is removed from the layout instead.
                DraweeController controller =
                        Fresco.newDraweeControllerBuilder()
                                .setFirstAvailableImageRequests(
                                        imageRequests,
                                        false)
                                .setAutoPlayAnimations(false)
                                .setOldController(viewHolder.thumbView.getController())
                                .build();

                viewHolder.thumbView.setController(controller);
                viewHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // header
        if (viewType == 0) {
            // Each code from getItemViewType maps to exactly one holder class. Only the item
            // layout is chosen by the caller, through layoutId.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_list_header_footer, viewGroup, false);
            return new HeaderHolder(view);
        }
        // group
        else if (viewType == 2) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.explore_home_list_group, viewGroup, false);
            View tagView = view.findViewById(R.id.group_title_tag);
            // The group tag gets the accent color once, at creation, so a holder keeps the color
            // it was built with.
            tagView.setBackgroundColor(context.themeManager.getAccentColor());
            return new GroupHolder(view);

        }
        // search
        else if (viewType == 3) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.explore_home_list_search, viewGroup, false);
            return new SearchHolder(view);

        }
        // item
        else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
            ItemHolder viewHolder = new ItemHolder(view);
            // The theme badge colors are passed here, after ItemHolder's constructor has already
            // passed resource colors to the same two setters.
            viewHolder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            viewHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            return viewHolder;
        }
    }

    /**
     * Caches the card's views and creates a badge bound over the thumbnail wrapper.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public RelativeLayout itemRoot;
        public TextView titleView;
        public TextView subtitleView;
        public LinearLayout thumbWrap;
        public SimpleDraweeView thumbView;
        public Badge badge;

        public ItemHolder(View view) {
            super(view);
            cardView = (MaterialCardView) view.findViewById(R.id.card_view);
            itemRoot = (RelativeLayout) view.findViewById(R.id.home_item_root);
            titleView = (TextView) view.findViewById(R.id.home_item_title);
            subtitleView = (TextView) view.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) view.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) view.findViewById(R.id.home_item_thumb_wrap);
            // The chained setters configure the badge with no padding, text size 17, no shadow and
            // zero offset before bindTarget attaches it to thumbWrap, so the item layout needs a
            // home_item_thumb_wrap view.
            badge = new QBadgeView(view.getContext())
                    .setBadgePadding(0, true)
                    .setBadgeTextSize(17, true)
                    .setBadgeTextColor(view.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(view.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0, 0, true)
                    .bindTarget(thumbWrap);
            badge.setBadgeTextColor(view.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(view.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {

        public HeaderHolder(View view) {
            super(view);
        }
    }

    public static class GroupHolder extends RecyclerView.ViewHolder {
        public TextView groupTitle;

        public GroupHolder(View view) {
            super(view);
            groupTitle = (TextView) view.findViewById(R.id.group_title);
        }
    }

    public static class SearchHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEditText;

        public SearchHolder(View view) {
            super(view);
            searchEditText = (ClearableEditText) view.findViewById(R.id.search_edittext);
        }
    }
}
