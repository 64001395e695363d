/*
 * Queues the download of one ticket attachment with Android's DownloadManager instead of the RPC
 * client and sends no reply message. It reads the ticket id, attachment URI and attachment name
 * from the message. Stored cookies are added as a Cookie header when present. The file is saved in
 * a per-ticket folder under the public Downloads directory, with its name flattened by toFileName.
 */
package com.inet.helpdesk.android.service.handler;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;

/**
 * A MessageHandler for downloading a ticket attachment with the system DownloadManager.
 */
public class TicketDownloadAttachmentRequestHandler implements MessageHandler
{

    @Override
    public void handle( Context context, RPCClient rpcClient, PreferencesManager preferencesManager,
                        HDMobileDB database, Message message, Messenger callback )
            throws Throwable
    {
        if( Thread.currentThread().isInterrupted() )
        {
            return;
        }

        int ticketId = MessageBuilder.getParameter( message, MessageParameter.TICKET_ID, Integer.class );
        String attachmentUri = MessageBuilder.getParameter( message, MessageParameter.ATTACHMENT_URI, String.class );
        String attachmentName = MessageBuilder.getParameter( message, MessageParameter.ATTACHMENT_NAME, String.class );

        DownloadManager dm = (DownloadManager)context.getSystemService( Context.DOWNLOAD_SERVICE );
        DownloadManager.Request downloadRequest = new DownloadManager.Request( Uri.parse( attachmentUri ) );
        // Cookies come from the cookieStore shared preferences. The empty default means no header
        // is added when none are stored.
        SharedPreferences cookieStorage = context.getSharedPreferences( "cookieStore", Context.MODE_MULTI_PROCESS );
        String cookie = cookieStorage.getString( "cookies", "" );

        if( cookie.length() > 0 )
        {
            downloadRequest.addRequestHeader( "Cookie", cookie );
        }

        // For example, ticket 42 with the name "a/b.pdf" is saved as "i-net helpdesk/42/a_b.pdf"
        // under Downloads.
        downloadRequest.setDestinationInExternalPublicDir( Environment.DIRECTORY_DOWNLOADS, "i-net helpdesk" + "/" + ticketId + "/" + toFileName( attachmentName ) );
        downloadRequest.setNotificationVisibility( DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED );
        // The download id returned by enqueue is discarded, and the handler returns without
        // waiting; the system notification reports completion.
        dm.enqueue( downloadRequest );
    }

    /**
     * Returns the given attachment name as a single file name without any directory parts.
     * @param name the attachment name
     * @return the file name
     */
    private static String toFileName( String name )
    {
        if( name == null )
        {
            // A null name is returned as null, which the string concatenation in handle turns into
            // the text null.
            return null;
        }
        // Both slash kinds become underscores, so the name stays a single path segment inside the
        // ticket folder.
        String fileName = name.replace( '/', '_' ).replace( '\\', '_' );
        // The names "." and ".." become "_" and "__", since they would otherwise refer to the
        // folder itself or its parent.
        if( fileName.equals( "." ) || fileName.equals( ".." ) )
        {
            fileName = fileName.replace( '.', '_' );
        }
        return fileName;
    }

}
