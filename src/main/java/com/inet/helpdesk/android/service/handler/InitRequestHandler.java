package com.inet.helpdesk.android.service.handler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.core.model.ticket.Priority;
import com.inet.helpdesk.core.model.ticket.State;
import com.inet.helpdesk.core.model.user.UserPermissionsInfo;
import com.inet.helpdesk.plugins.mobilerpc.data.InitResponseData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketLoginRequestData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.model.User;

import java.util.Map;

/**
 * Logs in to the server and replaces the static data (priorities, states, user permissions and
 * field display names). It replies with the server version, the user's language, the server URI
 * and the display name of the current user.
 */
public class InitRequestHandler implements MessageHandler {

    @Override
    public void handle( Context context, RPCClient client, PreferencesManager preferences, HDMobileDB database, Message msg, Messenger messenger ) throws Throwable {
        if( Thread.currentThread().isInterrupted() ) {
            return;
        }

        // The first init of a fresh install has no stored server version, so RPCClient sends it
        // in the version 1 form. The version answered here is stored by the caller.
        InitResponseData response = client.executeRequest( "mobile_init", new TicketLoginRequestData(), InitResponseData.class, msg );

        if( Thread.currentThread().isInterrupted() ) {
            return;
        }

        // A server that reports no version counts as version 1.
        int serverVersion = response.getServerVersion() <= 0 ? 1 : response.getServerVersion();

        SQLiteDatabase db = database.getWritableInstance();
        try {
            db.beginTransaction();
            database.clearCache( HDMobileDB.CACHE.STATICDATA );

            if( response.getPriorities() != null ) {
                SQLiteStatement stmt = db.compileStatement( "INSERT INTO tblpriority ( value, displayname, filename ) VALUES (?,?,?);" );
                for( Priority priority : response.getPriorities() ) {
                    stmt.bindLong( 1, priority.getPrioValue() );
                    stmt.bindString( 2, priority.getPrioName() );
                    bindStringOrNull( stmt, 3, priority.getFileName() );
                    stmt.executeInsert();
                }
                stmt.close();
            }

            if( response.getStateList() != null ) {
                SQLiteStatement stmt = db.compileStatement( "INSERT INTO tblstate ( _id, displayname, filename ) VALUES (?,?,?);" );
                for( State state : response.getStateList() ) {
                    stmt.bindLong( 1, state.getId() );
                    stmt.bindString( 2, state.getName() );
                    bindStringOrNull( stmt, 3, state.getFilename() );
                    stmt.executeInsert();
                }
                stmt.close();
            }

            // ResourceTicketList needs a row that allows at least one group tree mode. A version 1
            // server, or one that sends no permissions, gets a resource member without other
            // rights.
            UserPermissionsInfo permissionsInfo = response.getUserPermissionsInfo();
            if( permissionsInfo == null || serverVersion < 2 ) {
                permissionsInfo = new UserPermissionsInfo();
                permissionsInfo.setResourceMember( true );
            }
            SQLiteStatement permissionsStmt = db.compileStatement( "INSERT INTO tbluserpermissionsinfo ( dispatcher, resourcemember, permissions ) VALUES (?,?,?);" );
            permissionsStmt.bindString( 1, Boolean.toString( permissionsInfo.isDispatcher() ) );
            permissionsStmt.bindString( 2, Boolean.toString( permissionsInfo.isResourceMember() ) );
            permissionsStmt.bindLong( 3, permissionsInfo.getPermissions() );
            permissionsStmt.executeInsert();
            permissionsStmt.close();

            FieldInformation fieldInformation = response.getFieldInformation();
            if( fieldInformation != null ) {
                SQLiteStatement stmt = db.compileStatement( "INSERT INTO tblfieldinformation ( field, displayname ) VALUES (?,?);" );
                for( Map.Entry<String, String> entry : fieldInformation.getDisplayNames().entrySet() ) {
                    stmt.bindString( 1, entry.getKey() );
                    bindStringOrNull( stmt, 2, entry.getValue() );
                    stmt.executeInsert();
                }
                stmt.close();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        ContentType[] types = { ContentType.PRIORITY, ContentType.STATE, ContentType.USERPERMISSIONINFO, ContentType.FIELDINFORMATION };
        for( ContentType type : types ) {
            context.getContentResolver().notifyChange( Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + type.name() ), null );
        }

        // The language of the user wins over the language of the field information.
        User currentUser = response.getCurrentUser();
        String language = currentUser != null ? currentUser.getValue( Field.USERDATA_LANGUAGE, String.class ) : null;
        if( language == null && response.getFieldInformation() != null ) {
            language = response.getFieldInformation().getLanguage();
        }
        String displayName = currentUser != null ? currentUser.getValue( Field.USERDATA_DISPLAYNAME, String.class ) : null;

        MessageBuilder msgBuilder = new MessageBuilder( MessageType.SUCCESS, msg.what );
        msgBuilder.addParameter( MessageParameter.SERVER_VERSION, Integer.valueOf( serverVersion ) );
        msgBuilder.addParameter( MessageParameter.USER_LOCALE, language );
        // The redirect target RPCClient stored during this request, or null without a redirect.
        msgBuilder.addParameter( MessageParameter.SERVER_URI, preferences.get( PreferencesManager.KEY.SERVER_URI, null ) );
        msgBuilder.addParameter( MessageParameter.USER_DISPLAYNAME, displayName );
        msgBuilder.addParameter( MessageParameter.BASE_URL, client.getNewLocationURL().toString() );
        messenger.send( msgBuilder.create() );
    }

    private static void bindStringOrNull( SQLiteStatement stmt, int index, String value ) {
        if( value != null ) {
            stmt.bindString( index, value );
        } else {
            stmt.bindNull( index );
        }
    }
}
