/*
 * Binds to HDRPCService through the application context and exchanges Messages with it:
 * sendMessage stamps each message with a reply Messenger, the group tree mode and the server
 * version, then sends it or queues it until onServiceConnected drains the queue. Replies arrive at
 * AnswerHandler, which stores a reported base URL in preferences and dispatches to the abstract
 * handleAnswerMessage or handleError, buffering replies while no activity is attached. When the
 * retained non-configuration object is a previous HDServiceActivity, its handler, messenger and
 * connection are reused, and a configuration-change destroy keeps the binding instead of
 * unbinding.
 */
package com.inet.helpdesk.android.general;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Window;

import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.HDRPCService;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * Extension of HelpDesk data activity to manage the messages to and from a
 * {@link HDRPCService}
 */
public abstract class HDServiceActivity extends HDCompatibilityActivity {

	private HDServiceConnection serviceConnection;
	private AnswerHandler answerHandler = new AnswerHandler(this);
	private Messenger answerMessenger = new Messenger(answerHandler);
	/**
	 * Messages sent before the service is bound, drained in insertion order by sendQueuedMessages.
	 */
	private LinkedList<Message> queuedMessages = new LinkedList<Message>();
	/**
	 * Set only in onRetainCustomNonConfigurationInstance; decides in onDestroy whether the binding
	 * is released.
	 */
	private boolean configChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Object o = getLastCustomNonConfigurationInstance();
		// validate old data
		if (o instanceof HDServiceActivity) {
			HDServiceActivity old = (HDServiceActivity) o;
			this.answerHandler = old.answerHandler;
			this.answerMessenger = old.answerMessenger;
			this.serviceConnection = old.serviceConnection;
			// Re-pointing the handler at this instance also delivers any replies that arrived
			// while no activity was attached.
			answerHandler.setActivity(this);
			serviceConnection.setActivity(this);
		}
		// verify service is connected
		if (serviceConnection == null) {
			// if possible we make a connection
			Intent rpcService = new Intent(getApplicationContext(), HDRPCService.class);
			// Binding through the application context keeps the connection independent of this
			// activity instance, so it can be handed to the next one after a configuration change.
			serviceConnection = new HDServiceConnection();
			serviceConnection.setActivity(this);
			getApplicationContext().bindService(rpcService, serviceConnection,
				Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The framework calls this when the activity is recreated for a configuration change, so
		// onDestroy keeps the binding for the successor.
		this.configChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		// Detaching first makes later replies buffer in AnswerHandler instead of reaching a
		// destroyed activity.
		answerHandler.setActivity(null);
		serviceConnection.setActivity(null);
		if (!this.configChange) {
			getApplicationContext().unbindService(serviceConnection);
		}
		super.onDestroy();
	}

	public boolean isServiceConnected() {
		return serviceConnection.getMessenger() != null;
	}

	public void sendMessage(final Message msg) {
		msg.replyTo = answerMessenger;
		// pass the group tree mode and the server version along
		String preferredServerGroupTreeMode = getPreferencesManager().get(
			PreferencesManager.KEY.GROUP_TREE_MODE, null);
		if (preferredServerGroupTreeMode != null) {
			msg.getData().putString(MessageParameter.GROUPTREEMODE.name(),
				preferredServerGroupTreeMode);
		}
		String serverVersion = getPreferencesManager().get(PreferencesManager.KEY.SERVER_VERSION, "1");
		// The stored server version must be an integer string, since parseInt throws otherwise;
		// when the preference is absent, 1 is sent.
		msg.getData().putInt(MessageParameter.SERVER_VERSION.name(), Integer.parseInt(serverVersion));

		if (isServiceConnected()) {
			try {
				serviceConnection.getMessenger().send(msg);
			} catch (RemoteException e) {
				HDLog.i(e.getMessage(), e);
				Integer id = MessageBuilder.getParameter(msg, MessageParameter.IDENTIFIER, Integer.class);
				// msg.what must be a MessageType ordinal; a send failure goes to handleError with
				// id -1 when the message has no IDENTIFIER, and validationError false.
				handleError(RPCClient.throwable2Message(e), MessageType.values()[msg.what], (id != null ? id.intValue() : -1), false);
			}
		} else {
			synchronized (queuedMessages) {
				queuedMessages.add(msg);
			}
		}
	}

	/**
	 * Called from onServiceConnected once the messenger is set; the queue lock is held while
	 * sending, so a sendMessage that must queue waits until the drain is done.
	 */
	public void sendQueuedMessages() {
		synchronized (queuedMessages) {
			while (!queuedMessages.isEmpty()) {
				Message msg = queuedMessages.poll();
				if (msg != null) {
					try {
						serviceConnection.getMessenger().send(msg);
					} catch (RemoteException e) {
						HDLog.i(e.getMessage(), e);
						Integer id = MessageBuilder.getParameter(msg, MessageParameter.IDENTIFIER, Integer.class);
						handleError(RPCClient.throwable2Message(e), MessageType.values()[msg.what], (id != null ? id.intValue() : -1), false);
					}
				}

			}
		}
	}

	public abstract void handleAnswerMessage(Message msg, MessageType type);

	public abstract void handleError(String error, MessageType type, int id, boolean validationError);

	private static class HDServiceConnection implements ServiceConnection {

		private Messenger messenger;
		/**
		 * Weak reference so a connection that outlives an activity does not keep it in memory.
		 */
		private WeakReference<HDServiceActivity> activity;

		public Messenger getMessenger() {
			return this.messenger;
		}

		public void setActivity(HDServiceActivity activity) {
			if (activity == null) {
				this.activity = null;
			} else {
				this.activity = new WeakReference<HDServiceActivity>(activity);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect isServiceConnected returns false and new messages queue until the
			// next onServiceConnected.
			messenger = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			messenger = new Messenger(service);
			// With no activity attached, queued messages are not sent here and stay in the queue.
			HDServiceActivity a = (this.activity != null) ? this.activity.get() : null;
			if (a != null) {
				a.sendQueuedMessages();
			}
		}

	}

	private static class AnswerHandler extends Handler {

		/**
		 * Replies received while no activity is attached, replayed in arrival order by
		 * setActivity.
		 */
		private LinkedList<Message> receivedMessages = new LinkedList<Message>();
		private WeakReference<HDServiceActivity> activity;

		public AnswerHandler(HDServiceActivity activity) {
			setActivity(activity);
		}

		public void setActivity(HDServiceActivity activity) {
			if (activity == null) {
				this.activity = null;
			} else {
				this.activity = new WeakReference<HDServiceActivity>(activity);
				// check for cached messages
				synchronized (receivedMessages) {
					if (receivedMessages.size() > 0) {
						while (!receivedMessages.isEmpty()) {
							handleMessage(receivedMessages.poll());
						}
					}
				}
			}
		}

		@Override
		public void handleMessage(Message msg) {
			HDServiceActivity a = (this.activity != null) ? this.activity.get() : null;
			if (a != null) {
				// For ERROR replies arg1 holds the ordinal of the request type being answered and
				// ERROR_MESSAGE carries the text; a missing IDENTIFIER gives -1 and a missing
				// VALIDATION_ERROR counts as false.
				if (MessageType.values()[msg.what] == MessageType.ERROR) {
					Integer id = MessageBuilder.getParameter(msg, MessageParameter.IDENTIFIER, Integer.class);
					Boolean validationError = MessageBuilder.getParameter(msg, MessageParameter.VALIDATION_ERROR, Boolean.class);
					a.handleError(msg.getData().getString(MessageParameter.ERROR_MESSAGE.name()), MessageType.values()[msg.arg1], (id != null ? id.intValue() : -1), Boolean.TRUE.equals(validationError));
				} else {
					String baseUrl = MessageBuilder.getParameter(msg, MessageParameter.BASE_URL, String.class);
					if (baseUrl != null) {
						// strip a trailing forceDbAuth from the base URL
						if (baseUrl.endsWith("forceDbAuth")) {
							// E.g. a base URL ending in "/helpdesk/forceDbAuth" is stored ending
							// in "/helpdesk/".
							baseUrl = baseUrl.substring(0, baseUrl.length() - "forceDbAuth".length());
						}
						a.getPreferencesManager().put(PreferencesManager.KEY.BASEURL, baseUrl);
					}
					a.handleAnswerMessage(msg, MessageType.values()[msg.arg1]);
				}
			} else {
				// put the message in the queue till any activity is connected
				synchronized (receivedMessages) {
					// Message.obtain copies the message, since the looper recycles the original
					// once this handler returns.
					receivedMessages.add(Message.obtain(msg));
				}
			}
			super.handleMessage(msg);
		}

	}

}
