package com.inet.helpdesk.android.attachment;

import android.database.Cursor;
import android.widget.Toast;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.general.HDServiceActivity;
import com.inet.helpdesk.android.manager.AttachmentManager;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.service.HDRPCService;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;

import java.util.HashMap;

/**
 * Opener for attachments. It requests the download of an attachment from its
 * server URI.
 * 
 * 
 */
public class AttachmentOpener {

	private HDServiceActivity context;

	private PreferencesManager manager;
	
	private AttachmentManager attachmentManager;

	/**
	 * Maps extensions to an icon asset name that exists. Keys are lowercase because the lookup
	 * lowercases; unmapped extensions pass through.
	 */
	private final static HashMap<String, String> EXTENSION_MAP = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			put("xlsx", "xls");
			put("csv", "xls");
			put("docx", "doc");
			put("dot", "dot");
			put("jpg", "png");
			put("gif", "png");
			put("bmp", "png");
			put("jpeg", "png");
			put("tif", "png");
			put("tiff", "png");
			put("log", "txt");
			put("ini", "conf");
			put("properties", "conf");
			put("htm", "html");
			put("gz", "rar");
		};
	};

	public AttachmentOpener(HDServiceActivity context, AttachmentManager attachmentManager) {
		this.context = context;
		this.attachmentManager = attachmentManager;
		manager = context.getPreferencesManager();
	}
	
	/**
	 * Mime image type is not available for every extension, use here a simple
	 * map to substitute it.
	 * 
	 * @param extension
	 *            the extension string without dot.
	 * @return the extension which is substituted or the original extension if
	 *         no substitution can be found.
	 */
	public String getMimeExtension(String extension) {
		// Lowercases with the service's default locale first, e.g. "XLSX" gives "xls" and "PDF"
		// gives "pdf".
		String key = extension.toLowerCase(HDRPCService.getDefaultLocale());
		String value = EXTENSION_MAP.get(key);
		return value != null ? value : key;
	}

	/**
	 * Starts the download of an attachment and shows a toast message to give
	 * the user some feedback.
	 * 
	 * @param attachment
	 *            a cursor pointing to attachment data.
	 */
	public void downloadAttachment(Cursor attachment) {
		AttachmentDescription attachmentDescription = AttachmentManager.extractDescriptionFromCursor(attachment);
		String baseUrl = manager.get(PreferencesManager.KEY.BASEURL, null);
		// Plain concatenation, so the base URL must carry its own trailing separator before
		// "images".
		String fileUri = baseUrl + "images" + attachmentDescription.getRESTfulFilePath();
		MessageBuilder mailBuilder = new MessageBuilder(MessageType.RPC_DOWNLOADATTACHMENT);
		mailBuilder.addParameter(MessageParameter.TICKET_ID, attachmentDescription.getTicketId());
		mailBuilder.addParameter(MessageParameter.ATTACHMENT_URI, fileUri);
		mailBuilder.addParameter(MessageParameter.ATTACHMENT_FILEPATH, attachmentDescription.getFilePath());
		mailBuilder.addParameter(MessageParameter.ATTACHMENT_NAME, attachmentDescription.getFileName());
		context.sendMessage(mailBuilder.create());
		// The toast appears as soon as the request is sent, not when the download finishes.
		Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show();
	}

}
