/*
 * Shows local media entries in a RecyclerView as header rows and media rows, picked by each
 * entry's numeric type. Media rows show the name, the formatted duration and a Fresco thumbnail.
 * The thumbnail requests go in order from the file itself, to its album art, to a logo URL the
 * application context returns for the item's name. Once a thumbnail load is reported, the file uri
 * is checked with FileUtils and saved to its cache when isCached reports it absent.
 */
package app.explore.list;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.core.util.FormatUtils;
import app.feed.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<MediaStoreItem> items;
    public final ApplicationContext context;
    public final int layoutId;
    /**
     * Fixed 200 × 200 pixel decode size shared by every request, whatever the screen density.
     */
    public final ResizeOptions imageSize;

    public MediaListAdapter(ApplicationContext context, List<MediaStoreItem> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.imageSize = new ResizeOptions(200, 200);
    }

    /**
     * Returns null for a null list, but an out-of-range position still throws.
     */
    public MediaStoreItem getItem(int position) {
        if (items == null) return null;
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The entry's own type is used directly as the view type. 0 means a header and any other
        // value means a media row, both here and in onCreateViewHolder.
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //Header
        if (getItemViewType(position) == 0) {
            MediaHeaderHolder viewHolder = (MediaHeaderHolder) holder;
            viewHolder.titleView.setText(items.get(position).name);
        }
        //Item
        else {
            MediaItemHolder viewHolder = (MediaItemHolder)holder;
            MediaStoreItem item = items.get(position);

            // A null entry hides the name and duration so a recycled holder does not show the
            // previous row's text.
            if(item != null) {
                viewHolder.nameView.setText(item.name);
                viewHolder.nameView.setVisibility(View.VISIBLE);

                viewHolder.durationView.setText(FormatUtils.formatDuration(item.duration));
                viewHolder.durationView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nameView.setVisibility(View.GONE);
                viewHolder.durationView.setVisibility(View.GONE);
            }

            // theme color
            if(viewHolder.nameView != null) {
                if(context.themeManager.isDarkTheme()) {
                    viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));

                } else {
                    viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    viewHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }


            // Request order sets priority: the media file first, then the album art when artUri is
            // non-empty, then the logo URL for the item's name. Fresco displays the first of these
            // that loads.
            List<ImageRequest> requests = new ArrayList();
            // The path becomes a file uri. It is final so the origin listener below can use it.
            final Uri uri = Uri.fromFile(new File(items.get(position).path));
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(imageSize)
                    .build();
            requests.add(request);

            if(!TextUtils.isEmpty(item.artUri)) {
                Uri artUri = Uri.parse(item.artUri);
                request = ImageRequestBuilder.newBuilderWithSource(artUri)
                        .setResizeOptions(imageSize)
                        .build();
                requests.add(request);
            }

            String logoUrl = context.getLogoUrl(item.name);
            Uri logoUri = Uri.parse(logoUrl);
            request = ImageRequestBuilder.newBuilderWithSource(logoUri)
                    .setResizeOptions(imageSize)
                    .build();
            requests.add(request);

            ImageRequest[] imageRequests = requests.toArray(new ImageRequest[requests.size()]);

            final DraweeController controller =
                    Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(imageRequests,
                        false)
                    .setAutoPlayAnimations(false)
                    .setOldController(viewHolder.thumbView.getController())
                    .setImageOriginListener(new ImageOriginListener(){
                        @Override
                        public void onImageLoaded(String id, int origin, boolean success, String source) {

                            // After a load is reported, the file uri is looked up with
                            // FileUtils.isCached. When it is absent, the uri string is saved to
                            // the cache file that FileUtils derives from that same string.
                            if (!FileUtils.isCached(uri)) {
                                FileUtils.saveCache(FileUtils.getCacheFile(uri.toString()), uri.toString());
                            }
                        }
                    })
                    .build();

            viewHolder.thumbView.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        //Header
        if (viewType == 0) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.media_local_header, viewGroup, false);
            MediaHeaderHolder viewHolder = new MediaHeaderHolder(view);
            View tagView = view.findViewById(R.id.group_bar_tag);
            // The header tag gets the accent color once, when the holder is created.
            tagView.setBackgroundColor(context.themeManager.getAccentColor());
            return viewHolder;
        }
        //Item
        else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
            return new MediaItemHolder(view);
        }
    }

    public static class MediaHeaderHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public MediaHeaderHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.group_ba_title);
        }
    }

    public static class MediaItemHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView durationView;
        public SimpleDraweeView thumbView;

        public MediaItemHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.media_file_name);
            thumbView = (SimpleDraweeView) view.findViewById(R.id.media_file_image);
            durationView = (TextView) view.findViewById(R.id.media_folder_duration);
        }
    }
}
