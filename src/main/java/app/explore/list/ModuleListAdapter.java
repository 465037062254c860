/*
 * Drives the home module list, made of header rows and module cards with a title, a badge and a
 * rounded Fresco thumbnail. Each entry's header flag picks the view type. onCreateViewHolder
 * chooses the header layout by whether a tab bar is present, and styles item thumbnails from the
 * thumbnail style setting and the theme. Row ids come from the entry ids, with fixed values for an
 * id-less first or last row. removeItem and updateItems change the shared list in place and notify
 * the view of the affected rows.
 */
package app.explore.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.core.util.ErrorLogger;
import app.feed.list.HomeFragment;
import app.core.util.DisplayUtils;
import app.feed.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class ModuleListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<HomeFragment.ModuleItem> items;
    public ApplicationContext context;
    public int layoutId;
    public ResizeOptions imageSize;
    /**
     * Decides which of the two header layouts onCreateViewHolder inflates.
     */
    public boolean hasTabBar;
    public int textSize;


    public ModuleListAdapter(ApplicationContext context, List<HomeFragment.ModuleItem> items, int layoutId, boolean hasTabBar) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.hasTabBar = hasTabBar;
        // Thumbnails decode at 144 dp converted to pixels, in a square.
        int imageSize = DisplayUtils.dpToPx(context, 144);
        this.imageSize = new ResizeOptions(imageSize, imageSize);
        this.textSize = 13;
        //Tablet
        if(context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
            // Titles use 13 dp on phones. On tablets 13 × 1.2 = 15.6, which the int cast cuts to
            // 15.
            this.textSize = (int)(this.textSize*1.2f);
        }
    }

    public HomeFragment.ModuleItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Removes the first entry equal to the given one, and ignores null or unknown entries. After
     * the removal is notified, the rows from that index onward are told to rebind so their
     * position-based binding is refreshed.
     */
    public void removeItem(HomeFragment.ModuleItem item) {
        if (items != null && item != null) {
            int index = items.indexOf(item);
            if (index >= 0) {
                items.remove(index);
                this.notifyItemRemoved(index);

                notifyItemRangeChanged(index, items.size());
            }
        }
    }

    /**
     * Diffs the new entries against the current ones and dispatches the changes before replacing
     * the contents. The same list object is kept, so the list field must be non-null and mutable.
     */
    public void updateItems(List<HomeFragment.ModuleItem> items) {
        DiffUtil.calculateDiff(new HomeDiffCallback(items, this.items)).dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // An id-less first row returns -1, and this check runs first, so an id-less single entry
        // gets -1 rather than -2.
        if (position == 0 && items.get(position).id == null) {
            return -1;
        }
        // An id-less last row returns -2. For example, with five entries and a null id at position
        // 4, the result is -2. The id of every other row is converted to long, so it must not be
        // null.
        if (position == items.size() - 1 && items.get(position).id == null) {
            return -2;

        } else {
            return items.get(position).id;
        }
    }

    @Override
    public int getItemViewType(int position) {
        HomeFragment.ModuleItem item = items.get(position);
        // Only the header flag decides the type: true gives 0 and false gives 1.
        if (item.header) {
            return 0; // Header
        } else {
            return 1; // Item
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeFragment.ModuleItem item = items.get(position);
        //Header
        if (item.header) {
            // headers need no binding
        }
        //Items
        else {
            HomeItemHolder viewHolder = (HomeItemHolder) holder;
            viewHolder.titleView.setText(item.title);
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
            // With no badge text the badge is hidden; otherwise it shows that text.
            if (item.badgeText == null) {
                viewHolder.badge.hide(false);
            } else {
                viewHolder.badge.setBadgeText(item.badgeText);
            }


            final List<ImageRequest> initialRequests = new ArrayList();
            if (!item.header) {
                //Fresco
                List<ImageRequest> requests = new ArrayList();

                // Builds one request per URL, in order. A URL that fails to parse or build is
                // logged and skipped.
                if (item.imageUrls != null && item.imageUrls.size() > 0) {
                    for (String url : item.imageUrls) {
                        try {
                            Uri uri = Uri.parse(url);
                            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                                    .setLocalThumbnailPreviewsEnabled(false)
                                    .setResizeOptions(imageSize)
                                    .build();

                            requests.add(request);

                            if (FileUtils.isCached(uri)) {
                                initialRequests.add(request);
                            }
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }

                    }
                }

                ImageRequest[] imageRequests = requests.toArray(new ImageRequest[requests.size()]);
                if (imageRequests.length > 0) {


                    // Fresco displays the first request that can be served and reuses the holder's
                    // old controller. When there are no requests, the thumbnail is hidden.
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
            } else {
                viewHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // header
        if (viewType == 0) {
            // Uses one header layout when a tab bar is present and another variant when it is not.
            if (hasTabBar) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_list_header_footer, viewGroup, false);
                HomeHeaderHolder viewHolder = new HomeHeaderHolder(view);
                return viewHolder;
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_list_header_footer_notabbar, viewGroup, false);
                HomeHeaderHolder viewHolder = new HomeHeaderHolder(view);
                return viewHolder;
            }
        }
        // item
        else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
            HomeItemHolder viewHolder = new HomeItemHolder(view);
            // Theme badge colors are applied once, when the holder is created, not on each bind.
            viewHolder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            viewHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            //Thumb
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0);

            if (context.settings.getThumbnailStyle() == 1) roundingParams.setRoundAsCircle(true);
            else
                roundingParams.setCornersRadius(DisplayUtils.dpToPx(context, 10));

            // The overlay color follows the theme: the dark main background or the light card
            // background.
            if (context.themeManager.isDarkTheme()) {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
            } else {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));
            }
            // Set once on the holder's hierarchy. Binds only swap the controller, so the rounding
            // and overlay last for the holder's lifetime.
            viewHolder.thumbView.getHierarchy().setRoundingParams(roundingParams);
            return viewHolder;
        }
    }

    public static class HomeItemHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public LinearLayout thumbWrap;
        public SimpleDraweeView thumbView;
        public Badge badge;


        public HomeItemHolder(View view) {
            super(view);
            cardView = (MaterialCardView) view.findViewById(R.id.card_view);
            titleView = (TextView) view.findViewById(R.id.home_item_title);
            subtitleView = (TextView) view.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) view.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) view.findViewById(R.id.home_item_thumb_wrap);
            // The badge sits over the thumbnail wrapper with no shadow and no offset. Its colors
            // are set afterwards in onCreateViewHolder.
            badge = new QBadgeView(view.getContext())
                    .setShowShadow(false)
                    .setGravityOffset(0, 0, true)
                    .bindTarget(thumbWrap);
        }
    }

    public static class HomeHeaderHolder extends RecyclerView.ViewHolder {

        public HomeHeaderHolder(View view) {
            super(view);
        }
    }
}
