/*
 * Renders the attachments a user picked for upload as rows added straight into a LinearLayout
 * instead of through a ListView. The list passed in is held by reference, so removals made with
 * each row's remove button change the caller's list too. Every change goes through
 * notifyDataSetChanged, which drops all rows and builds each one again with getView. getView picks
 * a file-type icon through the opener's extension mapping and a static bitmap cache shared by all
 * instances.
 */
package com.inet.helpdesk.android.attachment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.FileSizeDisplay;
import com.inet.helpdesk.android.content.TimeDisplay;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.logging.HDLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Shows the list of selected attachments inside a linear layout. This is based on a BaseAdapter and not
 * a CursorAdapter because the attachments are held in a list.
 *
 */
public class AttachmentBaseAdapter extends BaseAdapter {

	/**
	 * Cache for mime type bitmaps with extensions as key. An entry with key
	 * "file" is the mime type bitmap for unknown mime types.
	 */
	private static WeakHashMap<String, Bitmap> mimeImages = new WeakHashMap<String, Bitmap>();

	/**
	 * Held by reference, not copied; the remove button removes entries from this same list.
	 */
	private ArrayList<SelectedAttachment> attachments;

	private LinearLayout attachmentsList;

	private HDDataActivity context;

	private AttachmentOpener attachmentOpener;

	private TimeDisplay timeDisplay;

	/**
	 * Five density-independent pixels converted to pixels, used as the gap above every row but the
	 * first; at density 1.5 this is round(7.5) = 8.
	 */
	private int marginDP;

	private final HDFeatures features;

	public AttachmentBaseAdapter(HDDataActivity context, ArrayList<SelectedAttachment> attachments,
			LinearLayout attachmentsList) {
		this.context = context;
		this.attachments = attachments;
		this.attachmentsList = attachmentsList;
		// The activity must also implement AttachmentHelper, or this cast throws
		// ClassCastException.
		this.attachmentOpener = ((AttachmentHelper)context).getAttachmentOpener();
		this.timeDisplay = new TimeDisplay(context);
		this.marginDP = Math.round(5 * context.getResources().getDisplayMetrics().density);
		this.features = new HDFeatures(context.getPreferencesManager());
	}

	/**
	 * Adds any entries to the linear layout
	 */
	@Override
	public void notifyDataSetChanged() {
		// Every row is removed and inflated again with no view reuse, so each row's click listener
		// gets a fresh position after a removal.
		attachmentsList.removeAllViews();
		for (int i = 0; i < getCount(); i++) {
			View view = getView(i, null, attachmentsList);
			// The cast holds because getView inflates with this LinearLayout as parent, which
			// gives the row LinearLayout layout params.
			if(i > 0){
				((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin = marginDP;
			}
			view.setBackgroundResource(R.drawable.listselector);
			attachmentsList.addView(view);
		}
		attachmentsList.setVisibility(getCount()>0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so notifyDataSetChanged builds no rows and hides the
		// container.
		return this.attachments == null ? 0 : this.attachments.size();
	}

	@Override
	public SelectedAttachment getItem(int position) {
		if (this.attachments == null || position < 0 || position >= this.attachments.size())
			return null;
		return this.attachments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			View entryView = LayoutInflater.from(context).inflate(
					R.layout.listentry_attachment, parent, false);
			holder = new ViewHolder();

			// The layout's save slot is reused here as the remove button; getView gives it the
			// remove icon.
			holder.ivRemove = (ImageView) entryView.findViewById(R.id.attachment_save);
			holder.ivMimeType = (ImageView) entryView.findViewById(R.id.attachment_mimetype);
			holder.tvDate = (TextView) entryView.findViewById(R.id.attachment_date);
			holder.tvSize = (TextView) entryView.findViewById(R.id.attachment_size);
			holder.tvName = (TextView) entryView.findViewById(R.id.attachment_name);
			entryView.setTag(holder);
			convertView = entryView;
		} else {
			// Only reached when a caller passes a recycled row; notifyDataSetChanged in this class
			// always passes null.
			holder = (ViewHolder) convertView.getTag();
		}

		SelectedAttachment attachment = getItem(position);

		holder.tvName.setText(attachment.getName());

		long size = attachment.getSize();
		long date = attachment.getModified();

		String dateDisplay = timeDisplay.convert(date);

		holder.tvDate.setVisibility(dateDisplay.length() > 0 ? View.VISIBLE : View.GONE);
		holder.tvDate.setText(dateDisplay);
		holder.tvSize.setText(FileSizeDisplay.convertFileSize(size));

		// MIME type image
		String filename = attachment.getName();
		Bitmap image = null;
		if (filename != null) {
			int dotIndex = filename.lastIndexOf('.');
			// dotIndex > 0 skips names without a dot and names whose only dot is the first
			// character, such as ".profile"; these, and names ending in a dot, get the paper clip
			// icon.
			if (dotIndex > 0) {
				String extension = filename.substring(dotIndex + 1);
				if (extension.length() > 0) {
					// Maps to the icon's asset name: "Photo.JPG" gives "JPG", lowercased to "jpg",
					// mapped to "png", so the asset looked up is "png.png".
					extension = attachmentOpener.getMimeExtension(extension);
					image = mimeImages.get(extension);
					if (image == null) {
						try {
							// A missing asset throws FileNotFoundException, which only means there
							// is no specific icon; other failures are logged, and both leave image
							// null for the generic fallback.
							image = decodeAsset(extension + ".png");
						} catch (FileNotFoundException e) {
							// There is no specific file type image,
							// get general image
						} catch (Throwable e) {
							HDLog.i("Error decoding image for extension '" + extension + "'", e);
						}
						if (image == null) {
							image = mimeImages.get("file");
							if (image == null) {
								try {
									image = decodeAsset("file.png");
									mimeImages.put("file", image);
								} catch (Throwable e) {
									HDLog.i("Error decoding image for general file extension '" + extension + "'", e);
								}
							}
						}
						if (image != null) {
							// Stores whatever was found under the extension, the generic file icon
							// included, so the next row with that extension skips the asset
							// lookup; weak keys mean an entry may vanish and simply be decoded
							// again.
							mimeImages.put(extension, image);
						}
					}
				}
			}
		}
		if (image != null) {
			holder.ivMimeType.setImageBitmap(image);
		} else {
			holder.ivMimeType.setImageResource(R.drawable.paper_clip_single);
		}

		holder.ivRemove.setImageResource(R.drawable.ic_content_remove);
		holder.ivRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (attachmentOpener != null) {
					// position is the index captured when this row was built; it stays valid
					// because every removal rebuilds all rows at once.
					attachments.remove(position);
					notifyDataSetChanged();
				}
			}
		});

		convertView.setFocusable(true);

		return convertView;
	}

	/**
	 * FileNotFoundException from open passes to the caller when the asset does not exist; the
	 * finally block closes the stream even if decoding throws, and decodeStream returns null for
	 * data it cannot decode.
	 */
	private Bitmap decodeAsset(String name) throws IOException {
		InputStream in = context.getAssets().open(name);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	private static class ViewHolder {
		private TextView tvName;
		private TextView tvDate;
		private TextView tvSize;
		private ImageView ivMimeType;
		private ImageView ivRemove;
	}
}
