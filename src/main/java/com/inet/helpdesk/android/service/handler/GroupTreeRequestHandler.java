package com.inet.helpdesk.android.service.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;

import com.inet.helpdesk.android.content.ContentType;
import com.inet.helpdesk.android.content.GroupKey;
import com.inet.helpdesk.android.content.HDMobileDB;
import com.inet.helpdesk.android.content.TblGroupTree;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.rpc.RPCClient;
import com.inet.helpdesk.android.service.MessageBuilder;
import com.inet.helpdesk.android.service.MessageHandler;
import com.inet.helpdesk.android.service.MessageParameter;
import com.inet.helpdesk.android.service.MessageType;
import com.inet.helpdesk.android.service.handler.datav1.CustomerV1;
import com.inet.helpdesk.android.service.handler.datav1.ResourceRequestDataV1;
import com.inet.helpdesk.android.service.handler.datav1.ResourceV1;
import com.inet.helpdesk.android.service.handler.datav1.ResourcesResponseDataV1;
import com.inet.helpdesk.core.model.general.AbstractData;
import com.inet.helpdesk.core.model.resource.Resource;
import com.inet.helpdesk.plugins.mobilerpc.data.GroupTreeRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.GroupTreeResponseData;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * MessageHandler implementation for loading the group tree of the current group tree mode, for a
 * full request and for polling. The rows of the mode are replaced in display order. The reply has
 * arg2 set to 1 if the version or the counts of the selected group changed, so the ticket list of
 * that group is reloaded.
 */
public class GroupTreeRequestHandler implements MessageHandler {

    @Override
    public void handle( Context context, RPCClient rpcClient, PreferencesManager preferencesManager, HDMobileDB hdDB, Message callingMessage, Messenger replyToMessenger ) throws Throwable {
        if( Thread.currentThread().isInterrupted() ) {
            return;
        }

        int primaryType = MessageBuilder.getParameter( callingMessage, MessageParameter.GROUPTYPE_PRIMARY, Integer.class ).intValue();
        int secondaryType = MessageBuilder.getParameter( callingMessage, MessageParameter.GROUPTYPE_SECONDARY, Integer.class ).intValue();
        boolean handyMode = Boolean.TRUE.equals( MessageBuilder.getParameter( callingMessage, MessageParameter.HANDY_MODE, Boolean.class ) );
        GroupKey groupKey = MessageBuilder.getParameter( callingMessage, MessageParameter.GROUPKEY, GroupKey.class );
        String groupTreeMode = MessageBuilder.getParameter( callingMessage, MessageParameter.GROUPTREEMODE, String.class );

        // Resources stays null if the server reports no change of the tree. Only version 2 servers
        // have a tree version, which is stored once the rows are written. Errors of polls are
        // reported too: ResourceListFragment shows them over the tree it already has.
        ArrayList<Resource> resources;
        PreferencesManager.KEY versionKey = null;
        int treeVersion = -1;
        if( new HDFeatures( callingMessage ).hasFlexibleGroupTree() ) {
            versionKey = getVersionKey( groupTreeMode );
            int version = Integer.parseInt( preferencesManager.get( versionKey, "-1" ) );
            String proc = GroupKey.isDispatcherView( groupTreeMode ) ? "mobile_getgrouptreeasdispatcher" : "mobile_getgrouptree";
            GroupTreeResponseData response = rpcClient.executeRequest( proc, new GroupTreeRequestData( primaryType, secondaryType, version ),
                    GroupTreeResponseData.class, callingMessage );
            resources = response.getResourceList();
            treeVersion = response.getVersion();
        } else {
            ResourcesResponseDataV1 response = rpcClient.executeRequest( "mobile_getresources", new ResourceRequestDataV1(),
                    ResourcesResponseDataV1.class, callingMessage );
            resources = new ArrayList<>();
            if( response.getResourceList() != null ) {
                for( ResourceV1 resourceV1 : response.getResourceList() ) {
                    Resource resource = toResource( resourceV1 );
                    // sums the counts of the customers up and passes the writable state down
                    resource.updateTreeData( null, null );
                    resources.add( resource );
                }
            }
        }

        if( Thread.currentThread().isInterrupted() ) {
            return;
        }

        boolean selectedGroupChanged = false;
        if( resources != null ) {
            SQLiteDatabase sqdata = hdDB.getWritableInstance();
            int[] oldState = getGroupState( sqdata, groupKey, groupTreeMode );
            try {
                sqdata.beginTransaction();
                SQLiteStatement delete = sqdata.compileStatement( "DELETE FROM tblgrouptree WHERE grouptreemode like ?" );
                delete.bindString( 1, groupTreeMode );
                delete.execute();
                delete.close();

                SQLiteStatement stmt = sqdata.compileStatement(
                        "INSERT INTO tblgrouptree (groupid, typeid, parentgroupkey, groupkey, displayname, unreadcount, numberoftickets, deleted, writable, readable, haschildren, image, level, version, grouptreemode) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);" );
                for( Resource resource : resources ) {
                    if( Thread.currentThread().isInterrupted() ) {
                        stmt.close();
                        return;
                    }
                    this.writeResource( stmt, resource, null, 0, handyMode, groupTreeMode );
                }
                stmt.close();

                sqdata.setTransactionSuccessful();
            } finally {
                sqdata.endTransaction();
            }
            selectedGroupChanged = oldState != null && !Arrays.equals( oldState, getGroupState( sqdata, groupKey, groupTreeMode ) );
            context.getContentResolver().notifyChange( Uri.parse( "content://com.inet.helpdesk.android.CONTENT/" + ContentType.GROUPTREE.name() ), null );
        }
        if( versionKey != null ) {
            preferencesManager.put( versionKey, String.valueOf( treeVersion ) );
            preferencesManager.flushPrefs();
        }

        //Send a message back to the caller to notify them of the success
        MessageBuilder mb = new MessageBuilder( MessageType.SUCCESS, callingMessage.what );
        mb.addParameter( MessageParameter.BASE_URL, rpcClient.getNewLocationURL().toString() );
        Message reply = mb.create();
        // ResourceListFragment reloads the tickets of the selected group only for arg2 == 1
        reply.arg2 = selectedGroupChanged ? 1 : 0;
        replyToMessenger.send( reply );
    }

    /**
     * The stored tree version of the given mode, as in TicketListRequestHandler.
     */
    private PreferencesManager.KEY getVersionKey( String groupTreeMode ) {
        if( "onlyMyResources".equals( groupTreeMode ) ) {
            return PreferencesManager.KEY.GROUPTREE_VERSION_MYRESSOURCES;
        } else if( "allResources".equals( groupTreeMode ) ) {
            return PreferencesManager.KEY.GROUPTREE_VERSION_ALLRESSOURCES;
        } else if( "openInquiries".equals( groupTreeMode ) ) {
            return PreferencesManager.KEY.GROUPTREE_VERSION_OPENINQUIRIES;
        }
        return null;
    }

    /**
     * Version, number of tickets and unread count of the group, or null if it has no row.
     */
    private int[] getGroupState( SQLiteDatabase db, GroupKey groupKey, String groupTreeMode ) {
        Cursor cursor = db.query( "tblgrouptree", new String[] { "version", "numberoftickets", "unreadcount" },
                "groupkey like ? AND grouptreemode like ?", new String[] { groupKey.toString(), groupTreeMode }, null, null, "_id", "1" );
        try {
            if( !cursor.moveToFirst() ) {
                return null;
            }
            return new int[] { cursor.getInt( 0 ), cursor.getInt( 1 ), cursor.getInt( 2 ) };
        } finally {
            cursor.close();
        }
    }

    /**
     * A version 1 resource becomes a resource of type 1 with its customers (type 5) first and then
     * its sub resources as children.
     */
    private Resource toResource( ResourceV1 resourceV1 ) {
        Resource resource = new Resource( AbstractData.TYPE_RESOURCE, resourceV1.getId(), resourceV1.getDisplayName(), 0, 0 );
        resource.setDeleted( resourceV1.isDeleted() );
        resource.setWriteable( resourceV1.isWriteable() );
        for( CustomerV1 customer : resourceV1.getCustomers() ) {
            resource.addChild( new Resource( AbstractData.TYPE_ORT, customer.getId(), customer.getName(), customer.getNumberOfTickets(), customer.getUnreadCount() ) );
        }
        for( ResourceV1 child : resourceV1.getResources() ) {
            resource.addChild( toResource( child ) );
        }
        return resource;
    }

    /**
     * Writes the resource, then in handy mode its "show all" row, then its children. A child of the
     * first level type starts a new first level key; any other child is a second level entry of
     * the first level group above it.
     */
    private void writeResource( SQLiteStatement stmt, Resource res, GroupKey parentKey, int level, boolean handyMode, String groupTreeMode ) {
        String id = res.getStringKey() != null ? res.getStringKey() : String.valueOf( res.getId() );
        GroupKey key;
        if( parentKey == null || res.getTypeId() == parentKey.getFirstType() ) {
            key = new GroupKey( id, res.getTypeId(), null, -1 );
        } else {
            key = new GroupKey( parentKey.getFirstID(), parentKey.getFirstType(), id, res.getTypeId() );
        }
        boolean hasChildren = res.getChildren() != null && res.getChildren().size() > 0;

        this.writeRow( stmt, id, res.getTypeId(), parentKey, key, res, level, hasChildren, groupTreeMode );
        if( hasChildren ) {
            // In handy mode a click on a node only expands it. Its tickets are opened from this
            // row, which has the key of the node and must follow the node directly.
            if( handyMode ) {
                this.writeRow( stmt, TblGroupTree.SHOW_ALL_PREFIX + id, -1, key, key, res, level + 1, false, groupTreeMode );
            }
            for( Resource child : res.getChildren() ) {
                this.writeResource( stmt, child, key, level + 1, handyMode, groupTreeMode );
            }
        }
    }

    private void writeRow( SQLiteStatement stmt, String groupID, int typeID, GroupKey parentKey, GroupKey key, Resource res, int level, boolean hasChildren,
            String groupTreeMode ) {
        stmt.bindString( 1, groupID );
        stmt.bindLong( 2, typeID );
        if( parentKey != null ) {
            stmt.bindString( 3, parentKey.toString() );
        } else {
            stmt.bindNull( 3 );
        }
        stmt.bindString( 4, key.toString() );
        stmt.bindString( 5, res.getDisplayName() );
        stmt.bindLong( 6, res.getUnreadCount() );
        stmt.bindLong( 7, res.getTotalCount() );
        stmt.bindLong( 8, res.isDeleted() ? 1 : 0 );
        stmt.bindLong( 9, res.isWriteable() ? 1 : 0 );
        stmt.bindLong( 10, res.isReadable() ? 1 : 0 );
        stmt.bindLong( 11, hasChildren ? 1 : 0 );
        String img = res.getImageName();
        if( img != null ) {
            stmt.bindString( 12, img );
        } else {
            stmt.bindNull( 12 );
        }
        stmt.bindLong( 13, level );
        stmt.bindLong( 14, res.getVersion() );
        stmt.bindString( 15, groupTreeMode );
        stmt.execute();
    }
}
