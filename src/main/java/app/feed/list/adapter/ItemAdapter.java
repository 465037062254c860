/*
 * Binds FeedItem rows for a RecyclerView. It creates one kind of holder per view type and fills
 * item holders from the item, its feed and the app's theme and playback state. The list-changing
 * methods edit items and send matching fine-grained notifications, so RecyclerView updates only
 * the affected rows. Binding writes the playback fields onto the item before status() reads them
 * to build the status text.
 */
package app.feed.list.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.offline.Download;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.core.util.DisplayUtils;
import app.core.util.FormatUtils;
import app.feed.common.StringFormatter;

import java.util.Hashtable;
import java.util.List;

/**
 * The rows of an item list: the header at 0 (view type 0), ad slots where the list holds null
 * (view type -1, a blank placeholder: ads are not shown by this app) and items (view type 1) with
 * their title, feed, date, first image, summary, star and download or play state. Every row of
 * a list takes the first item layout; the list's module, second layout, layout name, sort key
 * and span count that the lists hand over change nothing in these rows.
 */
public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ApplicationContext app;
    public List<FeedItem> items;
    public final Hashtable<Long, Feed> feedsById;
    public final int layoutId;
    /**
     * Margin in pixels, set on all four sides of each item row.
     */
    public final int gutter;
    public final boolean isGrid;
    public final boolean showSummary;
    private final ResizeOptions imageSize;
    /**
     * Starts true, so a new adapter loads images until it is told otherwise.
     */
    private boolean active = true;

    public ItemAdapter(ApplicationContext app, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                       Hashtable<Long, Module> modulesById, int layoutId, int layoutId2, int gutter, boolean isGrid,
                       boolean showSummary, String layoutName, int sortKey, int spanCount) {
        this.app = app;
        this.items = items;
        this.feedsById = feedsById;
        this.layoutId = layoutId;
        this.gutter = gutter;
        this.isGrid = isGrid;
        this.showSummary = showSummary;
        // Thumbnails are decoded at up to 200 dp square; the conversion to pixels is done once
        // here.
        int size = DisplayUtils.dpToPx(app, 200);
        imageSize = new ResizeOptions(size, size);
    }

    public List<FeedItem> getItems() {
        return items;
    }

    /** The item at the position; null for the header and the ad slots. */
    public FeedItem getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /**
     * Only the appended range is announced: 20 items plus 10 more notifies positions 20 to 29. The
     * current list must accept additions.
     */
    public void addItems(List<FeedItem> more) {
        int start = items.size();
        items.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    /**
     * A new list object replaces the old one and every row is redrawn; later addItems calls append
     * to this new list.
     */
    public void replaceItems(List<FeedItem> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    /**
     * The item is found by equals through indexOf, and an item not in the list is ignored.
     */
    public void updateItem(FeedItem item) {
        int index = items.indexOf(item);
        if (index >= 0) notifyItemChanged(index);
    }

    /**
     * Only the first equal entry is removed, and an absent item changes nothing.
     */
    public void removeItem(FeedItem item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * While inactive (the list is not shown) its rows start no image loads; the image pipeline
     * stays free for the lists that are shown.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header type, whatever items holds there. Other positions depend
        // only on whether their entry is null.
        if (position == 0) return 0;
        return items.get(position) == null ? -1 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.home_list_header_footer_notabbar, parent, false)) {
            };
        }
        if (viewType == -1) {
            View slot = new View(parent.getContext());
            // The slot is a full-width strip, fixed at 50 dp tall.
            slot.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(app, 50)));
            slot.setBackgroundResource(R.color.main_background_light);
            return new RecyclerView.ViewHolder(slot) {
            };
        }
        View view = inflater.inflate(layoutId, parent, false);
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(gutter, gutter, gutter, gutter);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and slot holders have nothing to bind.
        if (!(holder instanceof ItemHolder)) return;
        ItemHolder h = (ItemHolder) holder;
        FeedItem item = items.get(position);
        boolean dark = app.themeManager.isDarkTheme();

        h.titleView.setText(StringFormatter.format(app, item.getTitle()));
        // Read items take the footer colour and unread items the title colour, each in its dark or
        // light variant.
        h.titleView.setTextColor(app.getResources().getColor(item.getIsRead()
                ? (dark ? R.color.theme_dark_footer : R.color.theme_light_footer)
                : (dark ? R.color.theme_dark_title : R.color.theme_light_title)));

        // The feed from feedsById, keyed by the item's feed id, comes first. The item's own feed
        // object is the fallback when the map has no entry.
        Feed feed = item.getFeed() == null ? null : feedsById.get(item.getFeed().getFeedId());
        if (feed == null) feed = item.getFeed();
        h.feedView.setText(feed != null ? feed.getTitle() : null);
        // Grid rows never show the feed name, and neither do rows without a feed.
        h.feedView.setVisibility(isGrid || feed == null ? View.GONE : View.VISIBLE);
        h.dateView.setText(item.getPubDate() != null ? FormatUtils.formatDate(app, item.getPubDate(), null) : null);

        // The image comes from the item first, then from the feed. With neither, the thumbnail is
        // hidden.
        String image = item.getImageLink() != null ? item.getImageLink() : feed != null ? feed.getImageLink() : null;
        if (image != null) {
            // While inactive, the thumbnail is made visible but no new image request is set on it.
            if (active) h.thumbView.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(image)).setResizeOptions(imageSize).build());
            h.thumbView.setVisibility(View.VISIBLE);
        } else {
            h.thumbView.setVisibility(View.GONE);
        }

        // Layouts without a summary view skip this step.
        if (h.summaryView != null) {
            boolean summary = showSummary && !TextUtils.isEmpty(item.getDescription());
            h.summaryView.setText(summary ? StringFormatter.format(app, item.getDescription()) : null);
            h.summaryView.setVisibility(summary ? View.VISIBLE : View.GONE);
        }
        h.starView.setVisibility(item.getIsStar() ? View.VISIBLE : View.GONE);

        // Recomputed on every bind from the app's current playback, so rebinding a row after
        // playback changes refreshes its status text.
        item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(app.playingFeedItemId);
        item.playState = app.playState;
        h.statusView.setText(status(item));
        // The status line is shown only for items with an enclosure link.
        h.statusView.setVisibility(item.getEnclosureLink() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * A known download state comes before playback. An item downloading at 42.6% reads as the
     * downloading text plus "43%". Otherwise playing comes before played, and anything else shows
     * the formatted duration, or an empty string when there is none.
     */
    private String status(FeedItem item) {
        switch (item.DownloadState) {
            case Download.STATE_QUEUED:
                return app.getString(R.string.download_queued);
            case Download.STATE_STOPPED:
                return app.getString(R.string.download_paused);
            case Download.STATE_DOWNLOADING:
                // Negative percentages show as 0%.
                return app.getString(R.string.downloading) + " " + Math.round(Math.max(0, item.PercentDownloaded)) + "%";
            case Download.STATE_COMPLETED:
                return app.getString(R.string.downloaded);
            default:
                break;
        }
        if (item.isPlaying) return app.getString(R.string.playing);
        Integer duration = item.getEnclosureDuration();
        Integer position = item.getEnclosureCurrentPosition();
        // Played needs a known positive duration equal to the saved position. equals compares the
        // boxed values, so 180 and 180 match.
        if (duration != null && duration > 0 && duration.equals(position)) return app.getString(R.string.played);
        return duration != null ? FormatUtils.formatDuration(duration) : "";
    }

    /**
     * Views are looked up once per holder. Any view missing from the layout stays null, and
     * binding checks only summaryView for null.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView feedView;
        public final TextView dateView;
        public final TextView summaryView;
        public final TextView statusView;
        public final SimpleDraweeView thumbView;
        public final ImageView starView;

        public ItemHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.feeditem_title);
            feedView = view.findViewById(R.id.feeditem_feed);
            dateView = view.findViewById(R.id.feeditem_date);
            summaryView = view.findViewById(R.id.feeditem_summary);
            statusView = view.findViewById(R.id.feeditem_status);
            thumbView = view.findViewById(R.id.feeditem_thumb);
            starView = view.findViewById(R.id.feeditem_star);
        }
    }
}
