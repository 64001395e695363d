package com.inet.helpdesk.android.service.handler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.content.TblUser;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.plugins.mobilerpc.data.UserDetailRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.UserDetailResponseData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.User;

/**
 *
 * MessageHandler implementation for retrieving user information.
 *
 */
public class UserDataRequestHandler implements MessageHandler {

    @Override
    public void handle(Context context, RPCClient rpcClient, PreferencesManager preferencesManager, HDMobileDB hdDB, Message callingMessage, Messenger replyToMessenger ) throws Throwable {
        if( Thread.currentThread().isInterrupted() ) {
            return;
        }

        String username = MessageBuilder.getParameter(callingMessage, MessageParameter.USER_USERNAME, String.class);
        try {
            SQLiteDatabase db = hdDB.getWritableInstance();
            UserDetailResponseData response = rpcClient.executeRequest( "mobile_userdetails", new UserDetailRequestData(username), UserDetailResponseData.class, callingMessage );

            User user = response.getResult();
            // The fallback means a cached row exists even for unknown usernames, so readers of
            // tbluser find at least a name.
            if( user == null ) {
                // create empty user
                user = new User();
                user.addData( Field.USERDATA_USERNAME, username );
                user.addData( Field.USERDATA_DISPLAYNAME, username );
            }

            // Both statements are compiled before the transaction and closed in the inner finally,
            // after endTransaction.
            SQLiteStatement delete = db.compileStatement( "DELETE FROM tbluser WHERE username = ?" );
            SQLiteStatement insert = db.compileStatement(
                    "INSERT OR REPLACE INTO tbluser ( username,  key,  value ) VALUES (?,?,?)" );

            try {
                db.beginTransaction();

				if( user != null ) {
					// The same key is used for the delete and for every insert, so fields missing
					// from the new response do not survive from an earlier fetch.
					String dbKey = TblUser.getUserNameOrID( user );
					delete.bindString( 1, dbKey );
					delete.execute();
					for( DataField f : user.getData() ) {
						Field field = f.getField();
						// Fields this app version does not recognise come back with a null Field
						// and are skipped rather than stored.
						if( field == null ) {
							//only write fields known by this version of the app
							continue;
						}
						insert.bindString( 1, dbKey );
						insert.bindString( 2, field.name() );
						// The value is stored as its JSON form, one row per field name.
						insert.bindString( 3, f.getJsonValue() );
						insert.executeInsert();
					}
				}

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                delete.close();
                insert.close();
            }
        } finally {
            // Uri.encode keeps the username a single path segment, so "a b" becomes "a%20b".
            context.getContentResolver().notifyChange( Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.USER.name() + "/" + Uri.encode(username) ), null );
        }

        //Send a message back to the caller to notify them of the success
		MessageBuilder mb = new MessageBuilder( MessageType.SUCCESS, callingMessage.what );
		// Sent only when no exception escaped, after the content change has already been notified.
		mb.addParameter( MessageParameter.BASE_URL, rpcClient.getNewLocationURL().toString() );
        replyToMessenger.send( mb.create() );
    }

}
