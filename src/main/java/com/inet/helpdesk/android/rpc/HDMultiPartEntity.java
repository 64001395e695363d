/*
 * Writes a multipart form body to an output stream: first a part named json from a
 * JsonStreamEntity, then one binary part per attachment, named attachment0, attachment1 and so on.
 * Before writing, each attachment gets a share of the 100 percent progress range, weighted by its
 * size. Image attachments, except signatures, whose longer side exceeds xScale are decoded, scaled
 * down and recompressed before they are sent. Progress and failure go to the optional listener,
 * and the closing boundary is written in a finally block, so it is also sent after an error.
 */
package com.inet.helpdesk.android.rpc;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import com.inet.helpdesk.android.attachment.SelectedAttachment;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.service.HDRPCService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Writes a multipart body with the json data and the attachments directly
 * to an output stream.
 * 
 * @see JsonStreamEntity
 */
public class HDMultiPartEntity
{
	public static final String						BOUNDARY						= "--------inetHelpdeskMobileBoundary+gc0p4Jq0M2Yt08jU534c0p";

	private final JsonStreamEntity					jsonEntity;
	private final ArrayList<SelectedAttachment>		attachments;
	private final ContentResolver					contentResolver;
	/**
	 * Longest allowed image side in pixels; zero or less turns scaling off.
	 */
	private final int								xScale;
	/**
	 * Listener to show process of uploading data.
	 */
	private final MultipartProgressListener			progressListener;

	public HDMultiPartEntity(JsonStreamEntity json, ArrayList<SelectedAttachment> attachments,
			ContentResolver contentResolver, MultipartProgressListener progressListener, int xScale)
	{
		jsonEntity = json;
		this.attachments = attachments;
		this.contentResolver = contentResolver;
		this.progressListener = progressListener;
		this.xScale = xScale;
	}

	public void writeTo(OutputStream out) throws IOException
	{
		// store percentage share that each attachment accounts for (total = 100)
		double[] percentages = new double[attachments.size()];
		Arrays.fill(percentages, -1);
		// variables to estimate size of attachment if size is unknown
		long total = 0;
		int totalKnown = 0;
		for (int attach = 0; attach < attachments.size(); attach++)
		{
			long attachmentSize = attachments.get(attach).getSize();
			if (attachmentSize > 0)
			{
				totalKnown++;
				total += attachmentSize;
			}
		}
		// Attachments with unknown size count as the average known size. Example: sizes 200, 0 and
		// 600 give defaultSize 400 and total 1200, so the shares are about 16.7, 33.3 and 50
		// percent.
		final long defaultSize = totalKnown == 0 ? 1024 * 1024 : (total / totalKnown);
		total += (attachments.size() - totalKnown) * defaultSize;
		for (int attach = 0; attach < attachments.size(); attach++)
		{
			long attachmentSize = attachments.get(attach).getSize();
			if (attachmentSize > 0)
			{
				percentages[attach] = (double) attachmentSize / total * 100.0;
			}
			else
			{
				percentages[attach] = (double) defaultSize / total * 100.0;
			}
		}
		double percentageDone = 0;
		boolean failed = false;
		notifyProgress(percentageDone, null);
		write(out, "--");
		write(out, BOUNDARY);
		write(out, "\r\n");
		write(out, "Content-Disposition: form-data; name=\"json\"; filename=\"json\"\r\n");
		write(out, "Content-Type: application/helpdesk-json\r\n\r\n");
		try
		{
			// The json part is written with no progress reported; the attachment shares cover the
			// whole range.
			jsonEntity.writeTo(out);

			for (int i = 0; i < attachments.size(); i++)
			{
				SelectedAttachment attachment = attachments.get(i);

				notifyProgress(percentageDone, attachment.getName());
				double percentageAttachment = percentages[i];

				write(out, "\r\n--");
				write(out, BOUNDARY);
				write(out, "\r\n");
				String attachmentFieldName = "attachment" + i;
				write(out, "Content-Disposition: form-data; name=\"" + attachmentFieldName + "\"; filename=\""
						+ attachmentFieldName + "\"\r\n");
				write(out, "Content-Type: application/helpdesk-attachment\r\n");
				write(out, "Content-Transfer-Encoding: binary\r\n\r\n");
				byte[] buffer = new byte[65536];
				// openAttachment tries the content resolver first and falls back to opening the
				// string as a URL.
				Uri contentUri = Uri.parse(attachment.getContentUri());
				InputStream attachmentIn = openAttachment(contentUri);
				// The declared size drives progress; zero or less means unknown, and progress then
				// stays at the start of this attachment's share while it is copied.
				long contentLength = attachment.getSize();
				long downloaded = 0;
				// Set when an image is recompressed, to scale progress against the smaller stream.
				double factor = 1.0;

				// check if it is an image and restrict size if necessary
				String filename = Uri.encode(attachment.getName());
				String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
				String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(HDRPCService.getDefaultLocale()));
				// do not scale signatures
				if (!attachment.isSignature() && xScale > 0 && mimetype != null && mimetype.toLowerCase(HDRPCService.getDefaultLocale()).startsWith("image/"))
				{
					try
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Reads only dimensions and MIME type without decoding pixels; this
						// consumes the stream, so it is closed and reopened before any further
						// read.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeStream(attachmentIn, null, options);
						attachmentIn.close();
						int width = options.outWidth;
						int height = options.outHeight;
						String outMimeType = options.outMimeType;
						if (Math.max(width, height) > xScale)
						{
							// The sample size is the whole factor that keeps the decode at least the
							// target size. Example: 4000x3000 with xScale 1000 gives ratio 0.25,
							// decoding at 1000x750, then scaling to 1000x750.
							double ratio = (double) xScale / Math.max(width, height);

							options = new BitmapFactory.Options();
							options.inSampleSize = (int) Math.max(1, Math.floor(1 / ratio));
							options.inDither = false;
							options.inScaled = false;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
							{
								options.inPreferQualityOverSpeed = true;
							}
							options.inPreferredConfig = Bitmap.Config.ARGB_8888;
							attachmentIn = openAttachment(contentUri);
							Bitmap bitmap = BitmapFactory.decodeStream(attachmentIn, null, options);
							attachmentIn.close();
							// Both sides are multiplied by ratio, so the longer side becomes
							// exactly xScale.
							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.floor(width * ratio), (int) Math.floor(height * ratio), false);
							bitmap.recycle();
							ByteArrayOutputStream bOut = new ByteArrayOutputStream();
							// JPEG is used unless the decoded MIME type mentions png.
							Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
							if (outMimeType != null)
							{
								String mimeTypeLC = outMimeType.toLowerCase(HDRPCService.getDefaultLocale());
								if (mimeTypeLC.contains("jpeg") || mimeTypeLC.contains("jpg"))
								{
									fmt = Bitmap.CompressFormat.JPEG;
								}
								else if (mimeTypeLC.contains("png"))
								{
									fmt = Bitmap.CompressFormat.PNG;
								}
							}
							scaledBitmap.compress(fmt, 85, bOut);
							attachmentIn = new ByteArrayInputStream(bOut.toByteArray());
							// Example: a 4,000,000 byte original compressed to 400,000 bytes gives
							// factor 10, so downloaded/contentLength times factor still reaches 1
							// at the end.
							if (attachment.getSize() > 0)
							{
								// estimated size has to be corrected
								// to get a more precise progress indicator
								factor = (double) attachment.getSize() / attachmentIn.available();
							}
							scaledBitmap.recycle();
						}
					}
					catch (Throwable t)
					{
						// log the failure, the unscaled attachment is sent instead
						HDLog.i(t.getMessage(), t);
					}
					// If the stream was not replaced by the compressed bytes, because the image
					// was small enough or scaling threw, it was consumed by the bounds decode and
					// must be opened again.
					if (!(attachmentIn instanceof ByteArrayInputStream))
					{
						attachmentIn.close();
						attachmentIn = openAttachment(contentUri);
					}
				}
				try
				{
					int length;
					// Copies in 64 KiB chunks and flushes after each one.
					while ((length = attachmentIn.read(buffer)) > 0)
					{
						out.write(buffer, 0, length);
						out.flush();
						downloaded += length;
						if (length > 0)
						{
							if (contentLength <= 0)
							{
								notifyProgress(percentageDone, attachment.getName());
							}
							else
							{
								// Example: with 16.7 percent done and a 33.3 percent share, half
								// of this attachment read reports about 33.3 percent.
								notifyProgress(percentageDone + percentageAttachment * ((double) downloaded / contentLength) * factor,
										attachment.getName());
							}
						}
					}
				}
				finally
				{
					attachmentIn.close();
				}
				// The next attachment starts from the end of this share, whatever the stream
				// length was.
				percentageDone += percentageAttachment;
				notifyProgress(percentageDone, attachment.getName());
			}
		}
		catch (IOException e)
		{
			// The failure flag makes the finally block report failure and skip the final 100
			// percent before the exception is passed on.
			failed = true;
			throw e;
		}
		catch (RuntimeException e)
		{
			failed = true;
			throw e;
		}
		finally
		{
			if (failed)
			{
				notifyFailed();
			}
			// The closing boundary is written on success and on failure; if the stream itself is
			// broken, this write can throw in place of the original exception.
			write(out, "\r\n--");
			write(out, BOUNDARY);
			write(out, "--\r\n");
			if (!failed)
			{
				notifyProgress(100, null);
			}
		}
	}

	public boolean isRepeatable()
	{
		return true;
	}

	/**
	 * Notify the progress listener about the state of the upload.
	 * 
	 * @param progress the progress to display (a value between 0 and 100)
	 * @param filename the name of the attachment that is currently processed
	 */
	private void notifyProgress(double progress, String filename)
	{
		if (progressListener != null)
		{
			// Clamped to 0..100 because the factor and rounding can overshoot, then truncated to
			// an int.
			progress = Math.min(100, Math.max(0, progress));
			progressListener.progress((int)progress, filename);
		}
	}

	private InputStream openAttachment(Uri contentUri) throws IOException
	{
		try
		{
			return contentResolver.openInputStream(contentUri);
		}
		catch (FileNotFoundException fnfe)
		{
			return new URL(contentUri.toString()).openConnection().getInputStream();
		}
	}

	private void notifyFailed()
	{
		if (progressListener != null)
		{
			progressListener.failed();
		}
	}

	private void write(OutputStream out, String str) throws IOException
	{
		// Boundaries and headers are sent as UTF-8 bytes.
		out.write(str.getBytes("UTF-8"));
	}

	public InputStream getContent() throws IOException, IllegalStateException
	{
		return null;
	}

	public long getContentLength()
	{
		// The body length is not computed in advance, so it is reported as unknown.
		return -1;
	}

	public boolean isStreaming()
	{
		return true;
	}
}
