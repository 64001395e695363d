/*
 * Work for one request kind: HDRPCService calls handle on a background task and turns any
 * Throwable into an ERROR reply.
 */
package com.inet.helpdesk.android.service;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;

public interface MessageHandler {

	public void handle(Context context, RPCClient rpcClient, PreferencesManager manager, HDMobileDB db, Message msgIn, Messenger messenger) throws Throwable;
	
}
