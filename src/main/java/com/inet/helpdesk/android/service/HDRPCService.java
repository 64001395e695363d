/*
 * Bound service that runs helpdesk RPC requests off the main thread. onBind creates a
 * ServiceHandler and hands out a Messenger to it. Each incoming Message names a MessageType by
 * ordinal, and handleMessage first cancels running tasks that the new type supersedes. It then
 * runs that type's MessageHandler in an AsyncTask with a shared RPCClient, PreferencesManager and
 * HDMobileDB, and answers failures with an ERROR message to the sender's replyTo. onDestroy
 * flushes preferences and closes the database.
 */
package com.inet.helpdesk.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.os.ConfigurationCompat;

import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.rpc.RPCException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HDRPCService extends Service {

	private ServiceHandler messageHandler;
	
	@Override
	public IBinder onBind(Intent intent) {
		this.messageHandler = new ServiceHandler();
		this.messageHandler.setContext(this);
        return new Messenger(this.messageHandler).getBinder();
	}
	
	@Override
	public void onDestroy() {
		if (this.messageHandler != null) {
			this.messageHandler.cleanUp();
		}
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	/**
	 * Read once, when the class loads, from the device configuration's first locale; resetLocale
	 * sets DEFAULT_LOCALE back to it.
	 */
	private static Locale SYSTEM_LOCALE = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
	private static Locale DEFAULT_LOCALE = SYSTEM_LOCALE;
	
	public static Locale getDefaultLocale() {
		return DEFAULT_LOCALE;
	}
	
	public static void setDefaultLocale(Locale locale) {
		DEFAULT_LOCALE = locale;
	}
	
	public static void resetLocale() {
		DEFAULT_LOCALE = SYSTEM_LOCALE;
	}
	
	/**
	 * Created in onBind without a Looper argument, so it is tied to the main thread's looper and
	 * handleMessage runs there; only the AsyncTask bodies run on background threads.
	 */
	private static class ServiceHandler extends Handler {
		
		/**
		 * Has to run before any message arrives, because it sets the weak service reference and
		 * the preferences manager used by every task; it also clears the cached client.
		 */
		public void setContext(Context context) {
			this.context = new WeakReference<>(context);
			this.manager = new PreferencesManager(context.getApplicationContext(), false);
			this.rpcClient = null;
		}
		
		public void cleanUp() {
			this.manager.flushPrefs();
			if (this.db != null) {
				this.db.close();
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			// The looper recycles msg once handleMessage returns, so the background task works on
			// the copy fMessage and on the replyTo kept here.
			final Messenger replyTo = msg.replyTo;
			final Message fMessage = new Message();
			fMessage.copyFrom(msg);
			
			// msg.what has to be a MessageType ordinal; any other value throws
			// ArrayIndexOutOfBoundsException before anything runs.
			final MessageType type = MessageType.values()[msg.what];
			
			// Drop the cached RPC client and the server URI with each new initialization.
			if (type == MessageType.RPC_INITREQUEST) {
				// Uses the same lock as getRPCClient, so this reset can't interleave with a client
				// being built, and the next task creates a fresh client.
				synchronized (this) {
					this.rpcClient = null;
				}
				this.manager.remove(PreferencesManager.KEY.SERVER_URI);
			}
			
			final MessageHandler serviceHandler = type.getServiceHandler();
			if (serviceHandler != null) {
				if (this.db == null) {
					this.db = HDMobileDB.getInstance(this.context.get().getApplicationContext());
				}
				final Iterator<Map.Entry<MessageType,AsyncTask<Void,Void,Void>>> iterator = this.runningTasks.entrySet().iterator();
				// A null list cancels every unfinished task, and an empty list cancels none.
				final List<MessageType> list = KILL_MAP.get(type);
				// Finished tasks are pruned, and unfinished ones are cancelled and dropped when
				// the KILL_MAP entry says so. Example: RPC_TICKETDETAILSREQUEST arriving while
				// RPC_TICKETLISTREQUEST and RPC_REASTEPCONTENTREQUEST run cancels only the latter.
				// A type without a KILL_MAP entry also gets null and cancels everything.
				while (iterator.hasNext()) {
					final Map.Entry<MessageType,AsyncTask<Void,Void,Void>> entry = iterator.next();
					final AsyncTask<Void,Void,Void> value = entry.getValue();
					if (value.getStatus() == AsyncTask.Status.FINISHED) {
						iterator.remove();
					} else if (list == null || list.contains(entry.getKey())) {
						value.cancel(true);
						iterator.remove();
					}
				}
				final AsyncTask<Void,Void,Void> task = new AsyncTask<Void,Void,Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							// The client is built on this background thread on first use, so
							// errors while creating it reach the catch below and become an ERROR
							// reply.
							serviceHandler.handle(HDRPCService.ServiceHandler.this.context.get(), getRPCClient(), manager, db, fMessage, replyTo);
						} catch (HandlerInterruptedException e) {
							// The handler was interrupted.
							// => return without sending a message back to the caller.
							return null;
						} catch (Throwable t) {
							HDLog.i(t.getMessage(), t);
							Message msg = Message.obtain();
							msg.what = MessageType.ERROR.ordinal();
							msg.arg1 = fMessage.what;
							try {
								// The reply puts the failed request's what in arg1 and echoes its
								// IDENTIFIER so the caller can match it. It marks server-generated
								// RPCExceptions as VALIDATION_ERROR and adds the error text.
								MessageBuilder builder = new MessageBuilder(MessageType.ERROR, fMessage.what);
								Integer identifier = MessageBuilder.getParameter(fMessage, MessageParameter.IDENTIFIER, Integer.class);
								if (identifier != null) {
									builder.addParameter(MessageParameter.IDENTIFIER, identifier);
								}
								if (t instanceof RPCException && ((RPCException) t).isServerGeneratedMessage()) {
									builder.addParameter(MessageParameter.VALIDATION_ERROR, true);
								}
								builder.addParameter(MessageParameter.ERROR_MESSAGE, RPCClient.throwable2Message(t));
								replyTo.send(builder.create());
							} catch (RemoteException e2) {
								HDLog.i(e2.getMessage(), e2);
							}
							return null;
						}
						return null;
					}
				};
				// Keyed by type, so only the newest task of each type is tracked; an older task of
				// the same type that was left running is no longer in the map.
				this.runningTasks.put(type, task);
				task.execute();
			}
			
			super.handleMessage(msg);
		}
		
		/**
		 * Returns the cached client, or creates one from the application context and preferences;
		 * that client is reused until the next RPC_INITREQUEST clears it.
		 */
		private synchronized RPCClient getRPCClient() throws URISyntaxException, IOException {
			if (this.rpcClient != null) {
				return this.rpcClient;
			} else {
				this.rpcClient = RPCClient.createInstance(this.context.get().getApplicationContext(), manager);
				return this.rpcClient;
			}
		}
		
		/**
		 * Maps each request type to the running types it cancels: null means all unfinished tasks,
		 * an empty list means none, and otherwise only the listed types are cancelled. Example: a
		 * new RPC_GROUPTREEREQUEST stops tree requests, polls and ticket lists, while a new poll
		 * stops only an older poll.
		 */
		private static final Map<MessageType, List<MessageType>> KILL_MAP = new HashMap<MessageType, List<MessageType>>() {
			
			private static final long serialVersionUID = 1L;

			{
				put(MessageType.RPC_INITREQUEST, null);
				put(MessageType.RPC_GROUPTREEREQUEST, Arrays.asList(
						MessageType.RPC_GROUPTREEREQUEST,
						MessageType.RPC_GROUPTREEPOLLREQUEST,
						MessageType.RPC_TICKETLISTREQUEST));
				put(MessageType.RPC_GROUPTREEPOLLREQUEST, Arrays.asList(MessageType.RPC_GROUPTREEPOLLREQUEST));
				put(MessageType.RPC_TICKETLISTREQUEST, Arrays.asList(
						MessageType.RPC_TICKETLISTREQUEST,
						MessageType.RPC_TICKETLISTUPDATEREQUEST));
				put(MessageType.RPC_TICKETLISTUPDATEREQUEST, Arrays.asList(MessageType.RPC_TICKETLISTUPDATEREQUEST));
				put(MessageType.RPC_TICKETDETAILSREQUEST, Arrays.asList(
						MessageType.RPC_TICKETDETAILSREQUEST,
						MessageType.RPC_REASTEPCONTENTREQUEST));
				put(MessageType.RPC_REASTEPCONTENTREQUEST, new ArrayList<MessageType>());
				put(MessageType.RPC_LOGOUTFROMTICKET, Arrays.asList(
						MessageType.RPC_LOGOUTFROMTICKET,
						MessageType.RPC_TICKETDETAILSREQUEST,
						MessageType.RPC_REASTEPCONTENTREQUEST));
				put(MessageType.RPC_TICKETSETUNREAD, new ArrayList<MessageType>());
				put(MessageType.RPC_TICKETEDITINFORMATION, Arrays.asList(MessageType.RPC_TICKETEDITINFORMATION));
				put(MessageType.RPC_TICKETSENDEDITSTEP, Arrays.asList(MessageType.RPC_TICKETSENDEDITSTEP));
				put(MessageType.RPC_TICKETANSWERINFORMATION, Arrays.asList(MessageType.RPC_TICKETANSWERINFORMATION));
				put(MessageType.RPC_TICKETSENDANSWERSTEP, Arrays.asList(MessageType.RPC_TICKETSENDANSWERSTEP));
				put(MessageType.RPC_QUERYEMAILUSERS, Arrays.asList(MessageType.RPC_QUERYEMAILUSERS));
				put(MessageType.RPC_QUERYREQUESTUSERS, Arrays.asList(MessageType.RPC_QUERYREQUESTUSERS));
				put(MessageType.RPC_CLEARCACHE, new ArrayList<MessageType>());
				put(MessageType.RPC_DATA_REQUEST, Arrays.asList(MessageType.RPC_DATA_REQUEST));
				put(MessageType.RPC_ESCALATE_TICKET, new ArrayList<MessageType>());
				put(MessageType.RPC_ADD_ATTACHMENT, new ArrayList<MessageType>());
				put(MessageType.RPC_CREATE_OR_EDIT_REQUEST, new ArrayList<MessageType>());
				put(MessageType.RPC_CREATE_OR_EDIT_ACTION_REQUEST, new ArrayList<MessageType>());
				put(MessageType.RPC_SAVE_DRAFT, new ArrayList<MessageType>());
				put(MessageType.CLEAR_GROUPTREE_VERSIONS, new ArrayList<MessageType>());
				put(MessageType.RPC_USER_REQUEST, new ArrayList<MessageType>());
				put(MessageType.RPC_DOWNLOADATTACHMENT, new ArrayList<MessageType>());
			}
		};
		
		private WeakReference<Context> context;
		
		private RPCClient rpcClient;
		
		private PreferencesManager manager;
		
		private HDMobileDB db;
		
		/**
		 * Read and changed only in handleMessage, on the handler's thread.
		 */
		private Map<MessageType,AsyncTask<Void,Void,Void>> runningTasks;
		
		public ServiceHandler() {
			this.runningTasks = new HashMap<>();
		}
		
	}

}
