/*
 * Binds a ticket's attachment rows from a cursor into list entries with name, date, size and a
 * file-type icon, plus a save button shown only when the HDFeatures check allows attachments.
 * swapCursor must run before rows are bound, since it caches column indexes by name and fetches
 * the attachment opener that bindView relies on. Save clicks and row clicks both hand the cursor
 * at the row's position to the opener to start a download. As a download listener, the adapter
 * redraws when a download state changes for its REA id, or for any id.
 */
package com.inet.helpdesk.android.attachment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.content.FileSizeDisplay;
import com.inet.helpdesk.android.content.TimeDisplay;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.manager.AttachmentManager;
import com.inet.helpdesk.android.manager.DownloadProgressListener;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Shows the list of attachments in the ticket detail screen.
 *
 */
public class AttachmentCursorAdapter extends CursorAdapter implements DownloadProgressListener {

	/**
	 * Column name to index for the current cursor; rebuilt on every swap so lookups match the new
	 * cursor's columns.
	 */
	private HashMap<String, Integer> columnIndexes = new HashMap<String, Integer>();

	private HDDataActivity context;

	/**
	 * Cache for mime type bitmaps with extensions as key. An entry with key
	 * "file" is the mime type bitmap for unknown mime types.
	 */
	private static WeakHashMap<String, Bitmap> mimeImages = new WeakHashMap<String, Bitmap>();

	private TimeDisplay timeDisplay;

	private AttachmentOpener attachmentOpener;

	private AttachmentManager attachmentManager;

	/**
	 * The id of the REA whose download state changes refresh the list, or 0 or
	 * less to refresh on any download state change.
	 */
	private int reaID;
	
	private final HDFeatures features;

	public AttachmentCursorAdapter(HDDataActivity context, int reaid) {
		// Starts with no cursor; rows appear only after swapCursor supplies one.
		super(context, null, true);
		this.context = context;
		this.reaID = reaid;
		this.timeDisplay = new TimeDisplay(context);
		this.features = new HDFeatures(context.getPreferencesManager());
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor != null) {
			// Fetched only for a real cursor, because bindView calls getMimeExtension on the
			// opener without a null check and rows are bound only while a cursor exists; the
			// activity must implement AttachmentHelper.
			this.attachmentManager = ((AttachmentHelper)context).getAttachmentManager();
			this.attachmentOpener = ((AttachmentHelper)context).getAttachmentOpener();
		}
		// Indexes are rebuilt before the superclass swap, which notifies observers, so any binding
		// that follows already sees the new cursor's columns.
		this.columnIndexes.clear();
		if (newCursor != null) {
			for (int i = 0; i < newCursor.getColumnCount(); i++) {
				this.columnIndexes.put(newCursor.getColumnName(i), i);
			}
		}
		return super.swapCursor(newCursor);
	}

	@Override
	public void bindView(View view, Context inContext, final Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		// The cursor must carry displayname, lastmodified, size and serverpath columns; a missing
		// name gives a null index, which throws when unboxed.
		holder.tvName.setText(cursor.getString(columnIndexes.get("displayname")));
		
		long date = cursor.getLong(columnIndexes.get("lastmodified"));
		String dateDisplay = timeDisplay.convert(date);
		
		holder.tvDate.setVisibility(dateDisplay.length() > 0 ? View.VISIBLE : View.GONE);
		holder.tvDate.setText(dateDisplay);
		holder.tvSize.setText(FileSizeDisplay.convertFileSize(cursor.getLong(columnIndexes.get("size"))));

		// MIME type image
		String filename = cursor.getString(columnIndexes.get("serverpath"));
		Bitmap image = null;
		if (filename != null) {
			int dotIndex = filename.lastIndexOf('.');
			if (dotIndex > 0) {
				String extension = filename.substring(dotIndex + 1);
				if (extension.length() > 0) {
					extension = attachmentOpener.getMimeExtension(extension);
					image = mimeImages.get(extension);
					if (image == null) {
						// try-with-resources closes the asset stream on every path; a missing
						// asset falls back to the generic icon below.
						try (InputStream in = inContext.getAssets().open(extension + ".png")) {
							image = BitmapFactory.decodeStream(in);
						} catch (FileNotFoundException e) {
							// There is no specific file type image,
							// get general image
						} catch (Throwable e) {
							HDLog.i("Error decoding image for extension '" + extension + "'", e);
						}
						if (image == null) {
							image = mimeImages.get("file");
							if (image == null) {
								try (InputStream in = inContext.getAssets().open("file.png")) {
									image = BitmapFactory.decodeStream(in);
									mimeImages.put("file", image);
								} catch (Throwable e) {
									HDLog.i("Error decoding image for general file extension '" + extension + "'", e);
								}
							}
						}
						if (image != null) {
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

		// The cursor is shared and moved from row to row, so the row index is captured now and
		// getItem moves the cursor back to it when the button is clicked.
		final int cursorPosition = cursor.getPosition();
		// Without attachment permission the save button and its divider are removed from the
		// layout, not merely disabled.
		if(features.canUseAttachments(this.context)){
			holder.ivSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (attachmentOpener != null) {
						attachmentOpener.downloadAttachment((Cursor)getItem(cursorPosition));
					}
				}
			});
			holder.ivSave.setVisibility(View.VISIBLE);
			holder.vSaveDivider.setVisibility(View.VISIBLE);
		} else {
			holder.ivSave.setVisibility(View.GONE);
			holder.vSaveDivider.setVisibility(View.GONE);
		}
		holder.vDetails.setVisibility(View.VISIBLE);
	}

	@Override
	public View newView(Context inContext, Cursor cursor, ViewGroup parent) {

		LayoutInflater li = LayoutInflater.from(inContext);
		View entryView = li.inflate(R.layout.listentry_attachment, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.tvName = (TextView) entryView.findViewById(R.id.attachment_name);
		holder.tvDate = (TextView) entryView.findViewById(R.id.attachment_date);
		holder.tvSize = (TextView) entryView.findViewById(R.id.attachment_size);
		holder.ivMimeType = (ImageView) entryView.findViewById(R.id.attachment_mimetype);
		holder.ivSave = (ImageView) entryView.findViewById(R.id.attachment_save);
		holder.vSaveDivider = entryView.findViewById(R.id.attachment_save_divider);
		holder.vDetails = entryView.findViewById(R.id.attachment_details);
		entryView.setTag(holder);

		return entryView;
	}

	private class ViewHolder {
		private TextView tvName;
		private TextView tvDate;
		private TextView tvSize;
		private ImageView ivMimeType;
		private ImageView ivSave;
		private View vSaveDivider;
		private View vDetails;
	}

	public void openAttachment(int position) {
		// Same gate as the save button, so row clicks do nothing when attachments are not allowed.
		if(!features.canUseAttachments(this.context)) return;
		if (attachmentOpener != null) {
			attachmentOpener.downloadAttachment((Cursor)getItem(position));
		}
	}

	@Override
	public void notifyDownloadState(Set<Integer> downloads) {
		// With reaID 42, downloads {7, 42} refreshes and {7} does not; the list fragment passes
		// -1, so it refreshes on every change.
		if (reaID <= 0 || downloads.contains(reaID)) {
			notifyDataSetChanged();
		}
	}
}
