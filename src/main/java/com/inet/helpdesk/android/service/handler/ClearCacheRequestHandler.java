/*
 * Handles a request to clear one local cache. It reads the cache kind from the message, asks the
 * database to clear it, and then notifies content observers for each content type whose DB handler
 * uses that cache. No reply is sent to the messenger.
 */
package com.inet.helpdesk.android.service.handler;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.DBManager;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;

/**
 * Handler for the clear ticket cache request
 */
public class ClearCacheRequestHandler implements MessageHandler {
	
	/**
	 * @see com.inet.helpdesk.android.service.MessageHandler#handle(android.content.Context, com.inet.helpdesk.android.rpc.RPCClient, com.inet.helpdesk.android.preferences.PreferencesManager, com.inet.helpdesk.android.content.HDMobileDB, android.os.Message, android.os.Messenger)
	 */
	@Override
	public void handle(Context context, RPCClient client, PreferencesManager preferences, HDMobileDB db, Message message, Messenger messanger) throws Throwable{
		HDMobileDB.CACHE cache = MessageBuilder.getParameter(message, MessageParameter.CACHE, HDMobileDB.CACHE.class);
		// Without a cache parameter nothing is cleared and no observer is notified.
		if(cache != null){
			db.clearCache(cache);
			// Walks every content type so that each list backed by the cleared cache can reload.
			// Types without a DB handler have no cache and are skipped.
			for(ContentType type : ContentType.values()){
				DBManager handler = type.getHandler();
				if(handler != null){
					if(cache == handler.getCacheType()){
						Uri uri = Uri.parse("content://com.inet.helpdesk.android.CONTENT/" + type.name());
						context.getContentResolver().notifyChange(uri, null);
					}
				}
			}
		}
	}
}
