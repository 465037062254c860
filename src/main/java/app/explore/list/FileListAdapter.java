/*
 * Shows a list of files as rows with name, modification date, a readable size and an icon chosen
 * from the MIME type of the path. The list passed in is used directly: removeFile deletes from it
 * and notifies RecyclerView, and getItem and getItemCount treat a null list as empty. Each bind
 * reads the current theme from the context, fills the row, and sends taps on the row's menu view
 * to the registered OnItemClickListener with the bound position.
 */
package app.explore.list;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.john.demathew.kikuyu.mugithi.songs.R;

import app.core.util.ErrorLogger;
import app.core.util.FormatUtils;
import app.core.util.DisplayUtils;
import app.core.util.MimeUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public ApplicationContext context;
	public int layoutRes;
	public List<File> files;
	public ResizeOptions imageSize;
	/**
	 * Null until setListener is called; menu taps are ignored while it is null.
	 */
	public OnItemClickListener listener;

	/**
	 * Receives the adapter position captured when the row was bound, and the menu view that was
	 * tapped.
	 */
	public static interface OnItemClickListener
	{
		void onItemClick(int position, View view);
	}

	public FileListAdapter(ApplicationContext context, List<File> files, int layoutRes)
	{
		this.context = context;
		this.files = files;
		this.layoutRes = layoutRes;
		// Thumbnail target is a 150 dp square, converted to pixels once here.
		int size = DisplayUtils.dpToPx(context, 150);
		imageSize = new ResizeOptions(size, size);
	}

	/**
	 * Returns null only when the list itself is null; an out-of-range position still throws from
	 * List.get.
	 */
	public File getItem(int position)
	{
		if (files != null)
		{
			return files.get(position);
		}
		return null;
	}

	/**
	 * Matches by File.equals, so the first entry with an equal path is removed; null input or a
	 * file not in the list does nothing.
	 */
	public void removeFile(File file)
	{
		if (files != null && file != null)
		{
			int index = files.indexOf(file);
			if (index >= 0)
			{
				files.remove(index);
				notifyItemRemoved(index);
				// Rebinds the rows from index onward so their click listeners, which hold the
				// position captured at bind time, get the shifted positions; without it a tap on a
				// later row would report its old index.
				notifyItemRangeChanged(index, files.size());
			}
		}
	}

	public void setListener(OnItemClickListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public int getItemCount()
	{
		if (files != null)
		{
			return files.size();
		}
		return 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
	{
		FileViewHolder fileHolder = (FileViewHolder) holder;
		try
		{
			// A new listener replaces the old one on each bind, and it reads the listener field at
			// tap time, so calling setListener after binding still takes effect.
			fileHolder.menuView.setOnClickListener(new View.OnClickListener()
			 {
				 @Override
				 public void onClick(View v)
				 {
					 if (listener != null)
					 {
						 listener.onItemClick(position, v);
					 }
				 }
			 });
			 

			File file = getItem(position);

			// The theme is read on every bind, so rows bound after a theme change get the new
			// colors.
			boolean isDark = context.themeManager.isDarkTheme();

			if (isDark)
			{
				fileHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
				fileHolder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
				fileHolder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
			}
			else
			{
				fileHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
				fileHolder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
				fileHolder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
			}

			String title = (file != null ? file.getName() : "");
			fileHolder.titleView.setText(title);

			String lastModified = FormatUtils.formatDate(context, new Date(file.lastModified()), null);
			fileHolder.modifiedView.setText(lastModified);

			// Above 1048576 bytes the size is shown in megabytes, above 1024 in kilobytes,
			// otherwise in bytes, with at most one decimal. For example 1572864 gives 1.5
			// megabytes, 2048 gives 2 kilobytes because #.# drops a trailing zero, and exactly
			// 1024 stays 1024 bytes because the tests are strict.
			DecimalFormat decimalFormat = new DecimalFormat("#.#");
			String size = (file.length() > 1048576 ? String.format("%s", decimalFormat.format(file.length() / 1048576.0)) + " " + context.getResources().getString(R.string.megabyte_short) : (file.length() > 1024 ? String.format("%s", decimalFormat.format(file.length() / 1024.0)) + " " + context.getResources().getString(R.string.kilobyte_short) : String.format("%s", decimalFormat.format(file.length())) + " " + context.getResources().getString(R.string.bytes)));
			fileHolder.sizeView.setText(size);

			String mimeType = MimeUtils.getMimeType(file.getPath());
			// A recycled view may still carry the tint set for a generic file row; clearing it
			// first keeps audio icons and thumbnails untinted.
			fileHolder.iconView.clearColorFilter();
			if (mimeType != null)
			{
				if (mimeType.contains("audio"))
				{
					fileHolder.iconView.setImageResource(R.drawable.ic_audio);
				}
				else if (mimeType.contains("image") || mimeType.contains("video"))
				{
					// Images and videos show a thumbnail of the file itself
					ImageRequest imageRequest = ImageRequestBuilder
						.newBuilderWithSource(Uri.fromFile(file))
						.setProgressiveRenderingEnabled(false)
						.setLocalThumbnailPreviewsEnabled(false)
						.build();

					// Passing the old controller lets Fresco reuse it for the recycled view;
					// animations are not started automatically.
					DraweeController ctrl = Fresco.newDraweeControllerBuilder()
						.setOldController(fileHolder.iconView.getController())
						.setImageRequest(imageRequest)
						.setAutoPlayAnimations(false)
						.setControllerListener(new BaseControllerListener<ImageInfo>() {
							@Override
							public void onIntermediateImageSet(String id, ImageInfo imageInfo)
							{
							}
							@Override
							public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable)
							{
								super.onFinalImageSet(id, imageInfo, animatable);
								
							}
							@Override
							public void onFailure(String id, Throwable throwable)
							{
							}
						})
						.build();
					fileHolder.iconView.setController(ctrl);

				}
				else
				{
					// Files whose type is neither audio, image nor video get the same tinted
					// generic icon as files with no known type below.
					fileHolder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
					fileHolder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
				}
			}
			else
			{
				fileHolder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
				fileHolder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
			}
		}
		catch (Exception e)
		{
			// Any exception in the steps above is logged here, and the row keeps whatever was set
			// before it was thrown.
			ErrorLogger.logException(e);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
		FileViewHolder holder = new FileViewHolder(view);
		return holder;
	}

	public static class FileViewHolder extends RecyclerView.ViewHolder
	{
		public TextView titleView;
		public TextView modifiedView;
		public TextView sizeView;
		public SimpleDraweeView iconView;
		public ImageView menuView;

		public FileViewHolder(View view)
		{
			super(view);
			// The title and icon ids come from the com.just.agentweb R class and the rest from the
			// app's R class; all are looked up in the inflated row.
			titleView = (TextView) view.findViewById(com.just.agentweb.R.id.title);
			modifiedView = (TextView) view.findViewById(R.id.modified);
			sizeView = (TextView) view.findViewById(R.id.size);
			iconView = (SimpleDraweeView) view.findViewById(com.just.agentweb.R.id.icon);
			menuView = (ImageView) view.findViewById(R.id.context);
		}
	}
}
