/*
 * Removes stored group tree version preferences, chosen by the optional group tree mode in the
 * message, and then flushes the preferences. With no mode, all three versions go. A dispatcher
 * view mode removes only the open inquiries version. Any other mode removes the two resource
 * versions and keeps the open inquiries one.
 */
package com.inet.helpdesk.android.service.handler;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.GroupKey;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;

/**
 * Handler for the clear grouptree version request
 */
public class ClearGrouptreeVersionRequestHandler implements MessageHandler {
	
	@Override
    public void handle(Context context, RPCClient client, PreferencesManager prefs, HDMobileDB db, Message message, Messenger replyHandler) throws Throwable{
		String grouptreemode = MessageBuilder.getParameter(message, MessageParameter.GROUPTREEMODE, String.class);

		if(grouptreemode == null){
			prefs.remove(PreferencesManager.KEY.GROUPTREE_VERSION_OPENINQUIRIES);
			prefs.remove(PreferencesManager.KEY.GROUPTREE_VERSION_MYRESSOURCES);
			prefs.remove(PreferencesManager.KEY.GROUPTREE_VERSION_ALLRESSOURCES);
		}else if(GroupKey.isDispatcherView(grouptreemode)){
			prefs.remove(PreferencesManager.KEY.GROUPTREE_VERSION_OPENINQUIRIES);
		}else{
			prefs.remove(PreferencesManager.KEY.GROUPTREE_VERSION_MYRESSOURCES);
			prefs.remove(PreferencesManager.KEY.GROUPTREE_VERSION_ALLRESSOURCES);
		}
		// Runs after every branch, so each removal is written out before the handler returns.
		prefs.flushPrefs();
	}
}
