package com.inet.helpdesk.android.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.attachment.SelectedAttachment;
import com.inet.helpdesk.android.general.HDDataActivity;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.service.HDRPCService;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Manager to query the external storage and to generated URIs for the internal store  
 *
 */
public class AttachmentManager {

	private static final String ATTACHMENT_PREFIX = "attachment";
	
	/**
	 * Request code used when starting the attachment chooser.
	 */
	public static final int SELECTATTACHMENT_REQUESTCODE = 5002;
	
	private Object monitor = new Object();
	
	private Context context;
	private File cacheDir;
	
	private Uri currentPhotoURI;
	
	/**
	 * @param context context used to access content and start the chooser
	 */
	public AttachmentManager(Context context) {
		this.context = context;
		cacheDir = context.getCacheDir();
	}
	
	
	/**
	 * Extract and fill the attachment description from cursor. 
	 * 
	 * 
	 * @param c
	 * @return
	 */
	public static AttachmentDescription extractDescriptionFromCursor(Cursor c) {
		AttachmentDescription desc = new AttachmentDescription();
		desc.setFilePath(c.getString(c.getColumnIndex("serverpath")));
		desc.setFileName(c.getString(c.getColumnIndex("displayname")));
		desc.setTicketId(c.getInt(c.getColumnIndex("ticketid")));
		desc.setStepId(c.getInt(c.getColumnIndex("reaid")));
		desc.setLastModified(c.getLong(c.getColumnIndex("lastmodified")));
		desc.setFilesize(c.getLong(c.getColumnIndex("size")));
		return desc;
	}
	
	/**
	 * Reads name, size, modification date, mime type and for images the dimensions of the given URI.
	 * @param uri
	 * @return the attachment information or null if the URI is not supported
	 * @throws Throwable
	 */
	public SelectedAttachment getAttachmentInformation(Uri uri) throws Throwable {
		InputStream is = null;
		if (uri == null) {
			return null;
		}
		SelectedAttachment attachment = new SelectedAttachment();
		attachment.setContentUri(uri.toString());
		String uriScheme = uri.getScheme();
		String mimeType = null;
		ContentResolver contentResolver = context.getContentResolver();
		// A file URI is read straight from the file system. A malformed URI makes the result null.
		if ("file".equalsIgnoreCase(uriScheme)) {
			try {
				File file = new File(new URI(uri.toString()));
				attachment.setName(file.getName());
				attachment.setSize(file.length());
				attachment.setModified(file.lastModified());
			} catch (URISyntaxException e) {
				attachment = null;
			}
		} else if ("content".equalsIgnoreCase(uriScheme)) {
			Cursor cr = contentResolver.query(uri, null, null, null, null);
			try {
				cr.moveToFirst();
				attachment.setContentUri(uri.toString());
				int sizeColumn = cr.getColumnIndex(OpenableColumns.SIZE);
				// Only a positive size is taken. A zero or missing size leaves the attachment's
				// default.
				if (sizeColumn != -1) {
					long size = cr.getLong(sizeColumn);
					if (size > 0) {
						attachment.setSize(size);
					}
				}
				sizeColumn = cr.getColumnIndex("last_modified")	;
				if (sizeColumn != -1) {
					long lastModified = cr.getLong(sizeColumn);
					if (lastModified > 0) {
						// The last_modified column already holds milliseconds since the epoch.
						attachment.setModified(lastModified);
					}
				}

				sizeColumn = cr.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)	;
				if (sizeColumn != -1) {
					mimeType = cr.getString(sizeColumn);
				}

				sizeColumn = cr.getColumnIndex(OpenableColumns.DISPLAY_NAME)	;
				if (sizeColumn != -1 && attachment.getName() == null) {
					String name = cr.getString(sizeColumn);
					if (name != null) {
						attachment.setName(name);
					}
				}
				// This is the fallback when the provider reports no display name. The last path
				// segment may be an opaque id rather than a file name.
				if (attachment.getName() == null) {
					attachment.setName(uri.getLastPathSegment());
				}
			}
			finally {
				if (cr != null) {
					cr.close();
				}
			}
		} else {
			// Schemes other than file and content are not supported, so the result is null.
			attachment = null;
		}
		if (attachment != null) {
			try {
				if (mimeType == null) {
					// The name is encoded because getFileExtensionFromUrl parses URL text, and
					// characters like spaces would stop it from finding the extension.
					String extensionFromName = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(attachment.getName()));
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionFromName.toLowerCase(HDRPCService.getDefaultLocale()));
				}
				if (mimeType != null && mimeType.toLowerCase(HDRPCService.getDefaultLocale()).startsWith("image/")) {
					BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
					// Only the image bounds are decoded. No pixel memory is allocated, and
					// outWidth/outHeight carry the result.
					bmpOptions.inJustDecodeBounds = true;
					is = contentResolver.openInputStream(Uri.parse(attachment.getContentUri()));
					BitmapFactory.decodeStream(is, null, bmpOptions);
					attachment.setSizex(bmpOptions.outWidth);
					attachment.setSizey(bmpOptions.outHeight);
				}
			} catch (Throwable t) {
				HDLog.i(t.getMessage(), t);
			}
			finally {
				if (is != null) {
					try {
						is.close();
					} catch (Throwable e) {
						//!don't care
					}
				}
			}

		}
		return attachment;

	}
	
	/**
	 * Extend the attachment name with cycle number while the attachment isn't
	 * unique in the delivered attachment list.
	 * 
	 * @param attachment SelectedAttachment to ensure uniqueness
	 * @param attachmentList list of attachments to check against
	 */
	public void ensureUniqueName(SelectedAttachment attachment, ArrayList<SelectedAttachment> attachmentList) {
		String attName = attachment.getName();
		if (attName == null) {
			return;
		}
		// Only a dot after the first character splits off an extension, so ".config" is kept whole
		// as the base name. For "report.pdf" the tries are "report.pdf", then "report_1.pdf", then
		// "report_2.pdf".
		int lastDot = attName.lastIndexOf('.');
		String fileTail = "";
		if (lastDot > 0) {
			fileTail = attName.substring(lastDot);
			attName = attName.substring(0, lastDot);
		} 
		// Cycle 0 tries the unchanged name. If all 10000 candidates clash, the name stays as it
		// was.
		for (int cycle=0; cycle<10000; cycle++) {
			String newName = attName +(cycle==0?"":"_"+cycle)+fileTail;
			boolean clash = false;
			for (SelectedAttachment a : attachmentList) {
				// Every attachment already in the list must have a non-null name.
				if (a.getName().equals(newName)) {
					clash = true;
				}
			}
			if (!clash){
				attachment.setName(newName);
				return;
			}
		}
	}
	
	/**
	 * Starts a chooser to select a document or to take a photo with the camera.
	 */
	public void showAttachmentsSelector(ArrayList<SelectedAttachment> attachmentList) {
		Intent selectionIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		selectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		selectionIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		selectionIntent.setType("*/*");
		Intent chooser = Intent.createChooser(selectionIntent, context.getString(R.string.select_attachment));
		List<Intent> eI = new ArrayList<Intent>();
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				// The photo file is created before the chooser is shown, so the camera has a
				// target to write to. getCurrentPhotoURI returns it afterwards. If this fails, the
				// chooser offers documents only.
				createNewInternalAttachmentURI("JPEG");
				captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoURI);
				eI.add(captureIntent);
			}
			catch (Throwable t) {
				HDLog.i("Error preparing camera", t);
			}
		}

		if (eI.size()>0) {
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, eI.toArray(new Intent[eI.size()]));
		}
		// The context must be an HDDataActivity, otherwise this cast throws. The result arrives
		// with SELECTATTACHMENT_REQUESTCODE.
		HDDataActivity a = (HDDataActivity) context;
		a.startActivityForResult(chooser, SELECTATTACHMENT_REQUESTCODE);
	}

	/**
	 * Creates a new image file and stores its content URI as the current photo URI.
	 * @param onlyExtension prefix of the file name, e.g. JPEG
	 * @return
	 * @throws IOException
	 */
	public Uri createNewInternalAttachmentURI(String onlyExtension) throws IOException {
		// FileProvider throws IllegalArgumentException unless this authority is configured and
		// covers the file's directory.
		currentPhotoURI = FileProvider.getUriForFile(context, "com.inet.helpdesk.android.fileprovider", createImageFile(onlyExtension));
		return currentPhotoURI;
	}
	
	/**
	 * 
	 * @return
	 */
	public Uri getCurrentPhotoURI() {
		return currentPhotoURI;
	}
	
	/**
	 * Creates a temporary jpg file in the external pictures directory.
	 * @param onlyExtension prefix of the file name
	 * @return
	 * @throws IOException
	 */
	private File createImageFile(String onlyExtension) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = onlyExtension + "_" + timeStamp + "_";
		// If this returns null, createTempFile falls back to the system temporary directory.
		File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// createTempFile inserts random characters between prefix and suffix, so two photos taken
		// in the same second still get distinct files.
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
				);
		return image;
	}
	
	
	
}
