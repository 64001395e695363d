// Stand-in for the help desk server: its servlets. Each answers from the state and the request, and
// an action changes the state.
package stubs;

import com.inet.helpdesk.android.service.handler.datav1.CustomerV1;
import com.inet.helpdesk.android.service.handler.datav1.ResourceRequestDataV1;
import com.inet.helpdesk.android.service.handler.datav1.ResourceV1;
import com.inet.helpdesk.android.service.handler.datav1.ResourcesResponseDataV1;
import com.inet.helpdesk.android.service.handler.datav1.TicketRequestDataV1;
import com.inet.helpdesk.android.service.handler.datav2.Sorting;
import com.inet.helpdesk.core.model.general.AbstractData;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.resource.Resource;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.core.model.ticket.Priority;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.State;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.model.user.UserPermissionsInfo;
import com.inet.helpdesk.plugins.mobilerpc.data.AttachmentRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.CreateOrEditTicketActionRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.CreateOrEditTicketRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.CreateOrEditTicketResponseData;
import com.inet.helpdesk.plugins.mobilerpc.data.DataListRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.DataListResponseData;
import com.inet.helpdesk.plugins.mobilerpc.data.EmailUsersRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.EmailUsersResponseData;
import com.inet.helpdesk.plugins.mobilerpc.data.EscalationRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.GroupTreeRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.GroupTreeResponseData;
import com.inet.helpdesk.plugins.mobilerpc.data.InitResponseData;
import com.inet.helpdesk.plugins.mobilerpc.data.ReaStepContentRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.ReaStepContentResponseData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketAnswerActionRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketAnswerRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketAnswerResponseData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketDetailsRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketDetailsResponseData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketEditActionRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketEditRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketEditResponseData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketListUpdateRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketListUpdateResponseData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketLoginRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketLogoutData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketResponseData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketSyncRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketSyncResponseData;
import com.inet.helpdesk.plugins.mobilerpc.data.UserDetailRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.UserDetailResponseData;
import com.inet.helpdesk.plugins.mobilerpc.data.UserListRequestData;
import com.inet.helpdesk.plugins.mobilerpc.data.UserListResponseData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.helpdesk.shared.model.User;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.shared.rpc.UserListEntry.UserListEntryType;
import com.inet.helpdesk.shared.rpc.UserListEntry2;
import com.inet.helpdesk.shared.rpc.UserListFilterCondition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.HelpDesk.Case;
import stubs.HelpDesk.HelpDeskException;
import stubs.HelpDesk.Session;
import stubs.SeedData.ActionData;
import stubs.SeedData.Item;
import stubs.SeedData.UserData;

/**
 * The servlets by name, each with the class its request is read into.
 */
public class Servlets {

    /**
     * The answer of a servlet whose result the app reads as String or Void: an empty object, which it reads in every
     * encoding.
     */
    static final Object NONE = new HashMap<String, Object>();

    /** The right the app reads as "may see all resources". */
    private static final int ALL_RESOURCES = 1 << 19;

    /** The most entries a page of the user list holds, fewer than the app asks for, so that its picker loads more. */
    private static final int USER_PAGE = 10;

    /**
     * A servlet.
     *
     * @param <R> the request class
     */
    interface Servlet<R> {
        /**
         * @param session the caller's session
         * @param request the request
         * @param parts the parts of a multipart upload by name (json, attachment0..N), empty otherwise
         * @return the answer
         * @throws Exception a HelpDeskException is a failure the user is shown
         */
        Object answer( Session session, R request, Map<String, byte[]> parts ) throws Exception;
    }

    final HashMap<String, Class<?>>         types    = new HashMap<>();

    final HashMap<String, Servlet<Object>>  servlets = new HashMap<>();

    private final HelpDesk                  desk;

    Servlets( HelpDesk desk ) {
        this.desk = desk;
        add( "mobile_init", TicketLoginRequestData.class, this::init );
        add( "mobile_getgrouptree", GroupTreeRequestData.class, ( s, r, p ) -> groupTree( s, r, false ) );
        add( "mobile_getgrouptreeasdispatcher", GroupTreeRequestData.class, ( s, r, p ) -> groupTree( s, r, true ) );
        add( "mobile_getresources", ResourceRequestDataV1.class, this::resources );
        add( "mobile_getticketlistsync", TicketSyncRequestData.class, ( s, r, p ) -> ticketList( s, r, false ) );
        add( "mobile_getticketlistasdispatchersync", TicketSyncRequestData.class, ( s, r, p ) -> ticketList( s, r, true ) );
        add( "mobile_getticketlist", TicketRequestDataV1.class, this::ticketBlock );
        add( "mobile_checkupdate", TicketListUpdateRequestData.class, this::checkUpdate );
        add( "mobile_getticketdetails", TicketDetailsRequestData.class, this::details );
        add( "mobile_getreastepcontent", ReaStepContentRequestData.class, this::stepContent );
        add( "mobile_logoutfromtickets", TicketLogoutData.class, ( s, r, p ) -> {
            s.viewing.clear();
            return NONE;
        } );
        add( "mobile_getticketsetunread", TicketDetailsRequestData.class, this::setUnread );
        add( "mobile_getticketeditinformation", TicketEditRequestData.class, this::editInformation );
        add( "mobile_getticketeditaction", TicketEditActionRequestData.class, this::editAction );
        add( "mobile_getticketanswerinformation", TicketAnswerRequestData.class, this::answerInformation );
        add( "mobile_getticketansweraction", TicketAnswerActionRequestData.class, this::answerAction );
        add( "mobile_userlist", UserListRequestData.class, this::userList );
        add( "mobile_getuserswithemail", EmailUsersRequestData.class, this::usersWithEmail );
        add( "mobile_getdata", DataListRequestData.class, ( s, r, p ) -> {
            DataListResponseData response = new DataListResponseData();
            response.setResourceList( desk.catalogue( r.getGroupType() ) );
            return response;
        } );
        add( "mobile_userdetails", UserDetailRequestData.class, ( s, r, p ) -> {
            UserData user = desk.user( r.getUserName() );
            return new UserDetailResponseData( user == null ? null : desk.toUser( user ) );
        } );
        add( "mobile_escalation", EscalationRequestData.class, this::escalate );
        add( "mobile_ticketattachmentaction", AttachmentRequestData.class, this::addAttachments );
        add( "mobile_createoreditticket", CreateOrEditTicketRequestData.class, this::form );
        add( "mobile_createoreditticketaction", CreateOrEditTicketActionRequestData.class, this::createOrEdit );
    }

    @SuppressWarnings( "unchecked" )
    private <R> void add( String name, Class<R> type, Servlet<R> servlet ) {
        types.put( name, type );
        servlets.put( name, (Servlet<Object>)servlet );
    }

    private InitResponseData init( Session session, TicketLoginRequestData request, Map<String, byte[]> parts ) {
        UserData user = session.user;
        InitResponseData response = new InitResponseData();
        response.setServerVersion( 2 );
        ArrayList<Priority> priorities = new ArrayList<>();
        for( Item item : desk.seed.priorities ) {
            priorities.add( new Priority( item.name, HelpDesk.image( AbstractData.TYPE_PRIORITAET, item.id ), item.id ) );
        }
        response.setPriorities( priorities );
        ArrayList<State> states = new ArrayList<>();
        for( Item item : desk.seed.states ) {
            states.add( new State( item.id, item.name, HelpDesk.image( AbstractData.TYPE_STATUS, item.id ) ) );
        }
        response.setStateList( states );
        boolean member = false;
        for( Item resource : desk.seed.resources ) {
            member |= user.supporter && resource.members.contains( user.userName );
        }
        UserPermissionsInfo permissions = new UserPermissionsInfo();
        permissions.setResourceMember( member );
        permissions.setDispatcher( user.dispatcher );
        permissions.setPermissions( member ? 0 : ALL_RESOURCES );
        response.setUserPermissionsInfo( permissions );
        FieldInformation fields = new FieldInformation( desk.seed.language );
        desk.seed.fields.forEach( fields::addFieldDisplayName );
        response.setFieldInformation( fields );
        response.setCurrentUser( desk.toUser( user ) );
        return response;
    }

    /**
     * The groups of the first type with their groups of the second type, with counts and versions of the open tickets.
     */
    private GroupTreeResponseData groupTree( Session session, GroupTreeRequestData request, boolean inquiries ) {
        List<Case> scope = desk.scope( session, request.isOnlyMyResources(), inquiries );
        int type = request.getPrimaryType();
        ArrayList<Resource> nodes = new ArrayList<>();
        HashSet<String> keys = new HashSet<>();
        for( Entry entry : desk.catalogue( type ) ) {
            addNodes( nodes, entry, scope, request.getSecondaryType(), keys, session.user, request.isOnlyMyResources() );
        }
        // values the catalogue has no entry for, as the last editors
        for( Case c : scope ) {
            String key = desk.key( c, type );
            if( key != null && keys.add( key ) ) {
                nodes.add( node( type, key, scope, request.getSecondaryType() ) );
            }
        }
        GroupTreeResponseData response = new GroupTreeResponseData();
        response.setResourceList( nodes );
        response.setVersion( desk.version );
        return response;
    }

    /**
     * Adds the node of the entry, with the nodes of its sub entries as children. A resource the user is no member of
     * is left out of "my resources", its sub resources taking its place; other groups without tickets are left out.
     */
    private void addNodes( List<Resource> nodes, Entry entry, List<Case> scope, int secondType, HashSet<String> keys, UserData user, boolean onlyMine ) {
        String key = entry.getStringKey() != null ? entry.getStringKey() : String.valueOf( entry.getId() );
        keys.add( key );
        List<Resource> children = nodes;
        boolean resource = entry.getTypeId() == AbstractData.TYPE_RESOURCE;
        if( resource ? !onlyMine || desk.isMember( user, entry.getId() ) : scope.stream().anyMatch( c -> desk.inGroup( c, entry.getTypeId(), key ) ) ) {
            Resource node = node( entry.getTypeId(), key, scope, secondType );
            nodes.add( node );
            children = node.getChildren();
        }
        for( Entry child : entry.getChildren() ) {
            addNodes( children, child, scope, secondType, keys, user, onlyMine );
        }
    }

    /**
     * @return the node of a group, with one child for each group of the second type among its tickets
     */
    private Resource node( int type, String key, List<Case> scope, int secondType ) {
        ArrayList<Case> tickets = new ArrayList<>();
        int unread = 0;
        int version = 0;
        LinkedHashMap<String, Boolean> secondKeys = new LinkedHashMap<>();
        for( Case c : scope ) {
            if( desk.inGroup( c, type, key ) ) {
                tickets.add( c );
                int status = c.num( Field.TICKETDATA_STATUSID );
                unread += status == 0 || status == 100 || status == 101 ? 1 : 0;
                version = Math.max( version, c.version );
                String secondKey = desk.key( c, secondType );
                if( secondKey != null && secondType != type ) {
                    secondKeys.put( secondKey, Boolean.TRUE );
                }
            }
        }
        int id = key.matches( "-?\\d+" ) ? Integer.parseInt( key ) : 0;
        Resource node = new Resource( type, id, desk.name( type, key ), tickets.size(), unread );
        node.setStringKey( key );
        node.setVersion( version );
        node.setImageName( HelpDesk.image( type, id ) );
        for( String secondKey : secondKeys.keySet() ) {
            node.addChild( node( secondType, secondKey, tickets, -1 ) );
        }
        return node;
    }

    /**
     * Version 1: the resources with the owners' locations of their open tickets as customers.
     */
    private ResourcesResponseDataV1 resources( Session session, ResourceRequestDataV1 request, Map<String, byte[]> parts ) {
        List<Case> scope = desk.scope( session, request.isOnlyMyResources(), false );
        ArrayList<ResourceV1> resources = new ArrayList<>();
        for( Entry entry : desk.catalogue( AbstractData.TYPE_RESOURCE ) ) {
            resources.add( resourceV1( entry, scope, session.user ) );
        }
        ResourcesResponseDataV1 response = new ResourcesResponseDataV1();
        response.setResourceList( resources );
        return response;
    }

    private ResourceV1 resourceV1( Entry entry, List<Case> scope, UserData user ) {
        ResourceV1 resource = new ResourceV1( entry.getId(), entry.getDisplayName() );
        resource.setWriteable( desk.isMember( user, entry.getId() ) );
        LinkedHashMap<Integer, CustomerV1> customers = new LinkedHashMap<>();
        for( Case c : scope ) {
            if( c.num( Field.TICKETDATA_RESOURCEID ) == entry.getId() ) {
                int location = desk.user( c.owner() ).location;
                CustomerV1 customer = customers.computeIfAbsent( location, l -> new CustomerV1( entry.getId(), l, desk.name( AbstractData.TYPE_ORT, String.valueOf( l ) ) ) );
                customer.setNumberOfTickets( customer.getNumberOfTickets() + 1 );
                int status = c.num( Field.TICKETDATA_STATUSID );
                customer.setUnreadCount( customer.getUnreadCount() + (status == 100 || status == 101 ? 1 : 0) );
            }
        }
        customers.values().forEach( resource::addCustomer );
        for( Entry child : entry.getChildren() ) {
            resource.addResource( resourceV1( child, scope, user ) );
        }
        return resource;
    }

    /**
     * @return the tickets sorted as requested; without a sort field the newest first
     */
    private ArrayList<Ticket> sort( List<Case> cases, Sorting sorting ) {
        ArrayList<Ticket> tickets = new ArrayList<>();
        for( Case c : cases ) {
            tickets.add( desk.toTicket( c ) );
        }
        Comparator<Ticket> comparator = sorting != null && sorting.getSortField() != null ? sorting.getComparator( Ticket.class ) : ( t1, t2 ) -> t2.getId() - t1.getId();
        tickets.sort( comparator );
        return tickets;
    }

    /**
     * The tickets of a group (or a search) the client has to show: the first numberOfTickets in order, the ones it
     * lacks or has in an older version, and the ones it knows but no longer shows.
     */
    private TicketSyncResponseData ticketList( Session session, TicketSyncRequestData request, boolean inquiries ) {
        List<Case> scope = desk.scope( session, request.isOnlyMyResources(), inquiries );
        scope.removeIf( c -> !desk.inGroup( c, request.getFirstGroupType(), request.getFirstGroupTypeId() )
                        || !desk.inGroup( c, request.getSecondGroupType(), request.getSecondGroupTypeId() ) );
        int searchId = desk.search( scope, request.getSearchQuery(), request.getSearchId(), request.isRestartSearch() );
        ArrayList<Ticket> tickets = sort( scope, request.getSorting() );
        HashMap<Integer, Integer> known = new HashMap<>();
        for( int i = 0; request.getKnownTicketIDs() != null && i < request.getKnownTicketIDs().length; i++ ) {
            known.put( request.getKnownTicketIDs()[i], request.getKnownTicketVersions()[i] );
        }
        int[] visible = new int[Math.min( request.getNumberOfTickets(), tickets.size() )];
        ArrayList<Ticket> changed = new ArrayList<>();
        int maxVersion = 0;
        for( int i = 0; i < tickets.size(); i++ ) {
            Ticket ticket = tickets.get( i );
            maxVersion = Math.max( maxVersion, ticket.getVersion() );
            if( i < visible.length ) {
                visible[i] = ticket.getId();
                if( !Integer.valueOf( ticket.getVersion() ).equals( known.remove( ticket.getId() ) ) ) {
                    changed.add( ticket );
                }
            }
        }
        TicketSyncResponseData response = new TicketSyncResponseData();
        response.setVisibleTickets( visible );
        response.setRemovedTickets( known.keySet().stream().mapToInt( Integer::intValue ).toArray() );
        response.setMaxVersion( maxVersion );
        response.setCount( tickets.size() );
        response.setSearchId( searchId );
        response.setChangedTickets( changed );
        return response;
    }

    /**
     * Version 1: the next block of a resource's tickets (or of a customer, the owners' location) after lastTicketId.
     */
    private TicketResponseData ticketBlock( Session session, TicketRequestDataV1 request, Map<String, byte[]> parts ) {
        List<Case> scope = desk.scope( session, request.isOnlyMyResources(), false );
        scope.removeIf( c -> !desk.inGroup( c, AbstractData.TYPE_RESOURCE, request.getResource() < 0 ? null : String.valueOf( request.getResource() ) )
                        || !desk.inGroup( c, AbstractData.TYPE_ORT, request.getCustomer() < 0 ? null : String.valueOf( request.getCustomer() ) ) );
        int searchId = desk.search( scope, request.getSearchQuery(), request.getSearchId(), request.isRestartSearch() );
        ArrayList<Ticket> tickets = sort( scope, request.getSorting() );
        int start = 0;
        for( int i = 0; i < tickets.size(); i++ ) {
            start = tickets.get( i ).getId() == request.getLastTicketId() ? i + 1 : start;
        }
        TicketResponseData response = new TicketResponseData();
        response.setTicketList( new ArrayList<>( tickets.subList( start, Math.min( tickets.size(), start + request.getNumberOfTickets() ) ) ) );
        response.setSearchId( searchId );
        return response;
    }

    /**
     * @return update type 1 if the count or the highest version of the group differ from the client's
     */
    private TicketListUpdateResponseData checkUpdate( Session session, TicketListUpdateRequestData request, Map<String, byte[]> parts ) {
        List<Case> scope = desk.scope( session, request.isOnlyMyResources(), request.isInquiries() );
        scope.removeIf( c -> !desk.inGroup( c, request.getFirstType(), request.getFirstId() ) || !desk.inGroup( c, request.getSecondType(), request.getSecondId() ) );
        int maxVersion = scope.stream().mapToInt( c -> c.version ).max().orElse( 0 );
        boolean changed = scope.size() != request.getCount() || maxVersion != request.getVersion();
        return new TicketListUpdateResponseData( changed ? TicketListUpdateResponseData.UPDATE_TYPE_GROUP : TicketListUpdateResponseData.UPDATE_TYPE_NONE );
    }

    private Case ticket( int ticketId ) throws HelpDeskException {
        Case c = desk.tickets.get( ticketId );
        if( c == null ) {
            throw new HelpDeskException( "Ticket " + ticketId + " does not exist." );
        }
        return c;
    }

    private static boolean isEmpty( String text ) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * The ticket with its steps (the content of the newest only, the others come with mobile_getreastepcontent) and
     * attachments. The caller becomes a viewer of the ticket; a supporter opening a new or escalated ticket (no version
     * of it known yet; a poll knows one) makes it read.
     */
    private TicketDetailsResponseData details( Session session, TicketDetailsRequestData request, Map<String, byte[]> parts ) throws HelpDeskException {
        Case c = ticket( request.getTicketId() );
        TicketPermissionsInfo permissions = desk.permissions( session, c );
        if( !permissions.isReadable() ) {
            return new TicketDetailsResponseData( null, permissions, null, null, null );
        }
        session.viewing.add( c.id );
        int status = c.num( Field.TICKETDATA_STATUSID );
        if( session.user.supporter && request.getLastTicketVersion() < 0 && (status == 100 || status == 101) ) {
            c.unreadStatus = status;
            c.data.put( Field.TICKETDATA_STATUSID, 103 );
            desk.changed( c );
        }
        ArrayList<ReaStep> steps = new ArrayList<>();
        for( ReaStep step : c.steps ) {
            steps.add( new ReaStep( step.getReaStepId(), step.getAction(), step.getStateId(), step.getEndDate(), step.getSender(), step.getDescription(),
                            steps.size() == c.steps.size() - 1 ? step.getContent() : null, step.isHtmlContent() ) );
        }
        return new TicketDetailsResponseData( desk.toTicket( c ), permissions, desk.viewers( session, c ), steps, c.attachments );
    }

    private ReaStepContentResponseData stepContent( Session session, ReaStepContentRequestData request, Map<String, byte[]> parts ) throws HelpDeskException {
        Case c = ticket( request.getTicketId() );
        for( ReaStep step : c.steps ) {
            if( step.getReaStepId() == request.getReaStepId() ) {
                session.viewing.add( c.id );
                String content = step.getContent() == null ? "" : step.getContent();
                return new ReaStepContentResponseData( content, c.version, desk.viewers( session, c ), desk.permissions( session, c ) );
            }
        }
        throw new HelpDeskException( "Step " + request.getReaStepId() + " does not exist." );
    }

    /**
     * A read ticket gets back the unread state it had.
     */
    private Object setUnread( Session session, TicketDetailsRequestData request, Map<String, byte[]> parts ) throws HelpDeskException {
        Case c = ticket( request.getTicketId() );
        if( c.num( Field.TICKETDATA_STATUSID ) != 103 || !desk.permissions( session, c ).isEditable() ) {
            throw new HelpDeskException( "Ticket " + c.id + " can't be marked as unread." );
        }
        c.data.put( Field.TICKETDATA_STATUSID, c.unreadStatus );
        desk.changed( c );
        return NONE;
    }

    /**
     * @return the actions the user may run on the ticket, with the state each leads to
     */
    private ArrayList<Action> actions( Case c, TicketPermissionsInfo permissions ) {
        ArrayList<Action> actions = new ArrayList<>();
        for( ActionData data : desk.seed.actions ) {
            if( data.offer && permissions.isEditable() && (data.id != Action.AKTION_BEENDEN || permissions.isFinishable())
                            && (data.id != Action.AKTION_LOESCHEN || permissions.isDeletable()) ) {
                actions.add( desk.action( data.id, c.num( Field.TICKETDATA_STATUSID ) ) );
            }
        }
        return actions;
    }

    private TicketEditResponseData editInformation( Session session, TicketEditRequestData request, Map<String, byte[]> parts ) throws HelpDeskException {
        Case c = ticket( request.getTicketId() );
        TicketPermissionsInfo permissions = desk.permissions( session, c );
        return new TicketEditResponseData( c.version, actions( c, permissions ), desk.seed.effortMandatory, permissions );
    }

    /**
     * Runs an action: a new step with the text, the action's state, due date or effort, and the files (the signature
     * among them).
     */
    private Object editAction( Session session, TicketEditActionRequestData request, Map<String, byte[]> parts ) throws HelpDeskException {
        Case c = ticket( request.getTicketId() );
        Action action = null;
        for( Action offered : actions( c, desk.permissions( session, c ) ) ) {
            action = offered.getId() == request.getActionId() ? offered : action;
        }
        if( action == null ) {
            throw new HelpDeskException( "The action " + request.getActionId() + " is not possible for ticket " + c.id + "." );
        }
        boolean dueDate = action.getParameters() == Action.PARAMETER_DUEDATE;
        if( action.isTextMandatory() && isEmpty( request.getDescription() ) ) {
            throw new HelpDeskException( "The action \"" + action.getName() + "\" needs a text." );
        }
        if( dueDate && request.getDueDate() == null ) {
            throw new HelpDeskException( "The action \"" + action.getName() + "\" needs a due date." );
        }
        if( !dueDate && desk.seed.effortMandatory && request.getEffortInMinutes() <= 0 ) {
            throw new HelpDeskException( "The effort is mandatory." );
        }
        ReaStep step = desk.addStep( c, session.user, action.getId(), request.getDescription(), request.isHtmlContent(), System.currentTimeMillis() );
        if( dueDate ) {
            c.data.put( Field.TICKETDATA_DEADLINE, request.getDueDate() );
        }
        addEffort( c, request.getEffortInMinutes() );
        store( c, step.getReaStepId(), request.getAttachments(), parts );
        desk.changed( c );
        return NONE;
    }

    private void addEffort( Case c, int minutes ) {
        if( minutes > 0 ) {
            c.data.put( Field.TICKETDATA_SUMTIMES, c.num( Field.TICKETDATA_SUMTIMES ) + minutes );
        }
    }

    /**
     * Stores the uploaded files: the part attachment<i> holds the content of the i-th LargeContent.
     */
    private void store( Case c, int stepId, LargeContent[] files, Map<String, byte[]> parts ) {
        for( int i = 0; files != null && i < files.length; i++ ) {
            byte[] content = parts.get( "attachment" + i );
            if( content != null ) {
                desk.attach( c, stepId, files[i].getName(), files[i].getLastModified(), content );
            }
        }
    }

    /**
     * The answer form: the user as sender, the owner as receiver, for "answer all" also the other step senders with
     * an e-mail address as copy receivers.
     */
    private TicketAnswerResponseData answerInformation( Session session, TicketAnswerRequestData request, Map<String, byte[]> parts ) throws HelpDeskException {
        Case c = ticket( request.getTicketId() );
        User me = desk.toUser( session.user );
        ArrayList<User> senders = new ArrayList<>();
        if( session.user.email != null ) {
            senders.add( me );
        }
        ArrayList<User> receivers = new ArrayList<>();
        receivers.add( desk.toUser( desk.user( c.owner() ) ) );
        ArrayList<User> copies = new ArrayList<>();
        HashSet<String> names = new HashSet<>();
        names.add( c.owner() );
        names.add( session.user.userName );
        for( ReaStep step : c.steps ) {
            UserData sender = desk.user( step.getSender().getUserName() );
            if( request.isAnswerAll() && sender.email != null && names.add( sender.userName ) ) {
                copies.add( desk.toUser( sender ) );
            }
        }
        return new TicketAnswerResponseData( c.version, senders, me, receivers, copies, session.user.signature, desk.seed.effortMandatory, desk.permissions( session, c ) );
    }

    /**
     * Sends an answer: a step "e-mail sent" with the text and the files.
     */
    private Object answerAction( Session session, TicketAnswerActionRequestData request, Map<String, byte[]> parts ) throws HelpDeskException {
        Case c = ticket( request.getTicketId() );
        if( !desk.permissions( session, c ).isAnswerable() ) {
            throw new HelpDeskException( "Ticket " + c.id + " can't be answered." );
        }
        if( isEmpty( request.getReceiversTo() ) ) {
            throw new HelpDeskException( "The answer needs a receiver." );
        }
        if( desk.seed.effortMandatory && request.getEffortInMinutes() <= 0 ) {
            throw new HelpDeskException( "The effort is mandatory." );
        }
        ReaStep step = desk.addStep( c, session.user, Action.AKTION_EMAIL_SENDEN, request.getDescription(), request.isHtmlContent(), System.currentTimeMillis() );
        addEffort( c, request.getEffortInMinutes() );
        store( c, step.getReaStepId(), request.getAttachments(), parts );
        c.mails.add( request );
        desk.changed( c );
        return NONE;
    }

    /**
     * A page of users matching the conditions, by display name, at most {@link #USER_PAGE}. Browsing without
     * conditions lists the locations and user groups first, to filter by.
     */
    private UserListResponseData userList( Session session, UserListRequestData request, Map<String, byte[]> parts ) {
        ArrayList<UserListEntry2> entries = new ArrayList<>();
        if( request.getConditions() == null ) {
            for( Item location : desk.seed.locations ) {
                entries.add( new UserListEntry2( String.valueOf( location.id ), location.name, location.name, desk.seed.fields.get( Field.USERDATA_LOCATION.name() ),
                                UserListEntryType.Location ) );
            }
            for( Item group : desk.seed.lists.get( String.valueOf( AbstractData.TYPE_BENUTZERGRUPPE ) ) ) {
                entries.add( new UserListEntry2( String.valueOf( group.id ), group.name, group.name, desk.seed.fields.get( Field.USERDATA_GROUP.name() ),
                                UserListEntryType.Group ) );
            }
        }
        ArrayList<UserData> users = new ArrayList<>( desk.seed.users );
        users.sort( Comparator.comparing( ( UserData u ) -> u.displayName ).thenComparing( u -> u.userName ) );
        for( UserData user : users ) {
            boolean matches = true;
            for( UserListFilterCondition condition : request.getConditions() == null ? new ArrayList<UserListFilterCondition>() : request.getConditions() ) {
                Boolean equal = matches( user, condition );
                matches &= equal == null || equal != (condition.getFilterOperator() == UserListFilterCondition.FilterConditionOperator.isNotEqual);
            }
            if( matches ) {
                entries.add( new UserListEntry2( user.userName, user.displayName, user.displayName, user.email != null ? user.email : user.department,
                                UserListEntryType.User ) );
            }
        }
        int start = 0;
        for( int i = 0; i < entries.size(); i++ ) {
            start = entries.get( i ).getIdName().equals( request.getLastUserId() ) ? i + 1 : start;
        }
        int end = Math.min( entries.size(), start + Math.min( request.getMaxResults(), USER_PAGE ) );
        return new UserListResponseData( new ArrayList<>( entries.subList( start, end ) ), end < entries.size() );
    }

    /**
     * @return whether the condition's value equals the user's, or null for a condition that is not checked
     */
    private Boolean matches( UserData user, UserListFilterCondition condition ) {
        String value = condition.getOperand2();
        switch( condition.getOperand1() ) {
            case SearchText:
            case EmailUser:
                String text = (user.userName + " " + user.displayName + " " + user.email).toLowerCase( Locale.ROOT );
                return value == null || text.contains( value.toLowerCase( Locale.ROOT ) );
            case EmailAddress:
                return value == null ? user.email == null : value.equalsIgnoreCase( user.email );
            case Location:
                return String.valueOf( user.location ).equals( value );
            case Group:
                return String.valueOf( user.group ).equals( value );
            case Resource:
                return value != null && value.matches( "\\d+" ) && desk.isMember( user, Integer.parseInt( value ) );
            default:
                return null;
        }
    }

    /**
     * Version 1: the next users with an e-mail address after lastUserId, by id.
     */
    private EmailUsersResponseData usersWithEmail( Session session, EmailUsersRequestData request, Map<String, byte[]> parts ) {
        ArrayList<User> users = new ArrayList<>();
        for( int id = Math.max( 1, request.getLastUserId() + 1 ); id <= desk.seed.users.size() && users.size() < request.getNumberOfUsers(); id++ ) {
            UserData user = desk.seed.users.get( id - 1 );
            if( user.email != null ) {
                User emailUser = desk.toUser( user );
                emailUser.addData( Field.USERDATA_USERID, id );
                users.add( emailUser );
            }
        }
        EmailUsersResponseData response = new EmailUsersResponseData();
        response.setEmailUsers( users );
        return response;
    }

    /**
     * Moves the ticket to another resource as manually escalated.
     */
    private Object escalate( Session session, EscalationRequestData request, Map<String, byte[]> parts ) throws HelpDeskException {
        Case c = ticket( request.getTicketId() );
        if( !desk.permissions( session, c ).isEscalatable() ) {
            throw new HelpDeskException( "Ticket " + c.id + " can't be escalated." );
        }
        if( HelpDesk.item( desk.seed.resources, request.getResourceId() ) == null ) {
            throw new HelpDeskException( "Resource " + request.getResourceId() + " does not exist." );
        }
        c.data.put( Field.TICKETDATA_RESOURCEID, request.getResourceId() );
        desk.addStep( c, session.user, Action.AKTION_MANUELL_ESKALIEREN, null, false, System.currentTimeMillis() );
        desk.changed( c );
        return NONE;
    }

    /**
     * Adds the uploaded files to the ticket itself.
     */
    private Object addAttachments( Session session, AttachmentRequestData request, Map<String, byte[]> parts ) throws HelpDeskException {
        Case c = ticket( request.getTicketId() );
        if( !desk.permissions( session, c ).isEditable() ) {
            throw new HelpDeskException( "Ticket " + c.id + " can't be changed." );
        }
        store( c, -1, request.getAttachments(), parts );
        desk.changed( c );
        return NONE;
    }

    /**
     * The fields of the create or edit form the action offers the user, with the values sent, else the ticket's, else
     * the defaults of the seed file.
     */
    private CreateOrEditTicketResponseData form( Session session, CreateOrEditTicketRequestData request, Map<String, byte[]> parts ) throws HelpDeskException {
        HashMap<String, String> values = request.getFields() == null ? new HashMap<>() : request.getFields();
        Case c = request.getAction() == ActionType.editInquiry ? ticket( Integer.parseInt( values.get( Field.TICKETDATA_TICKETID.name() ) ) ) : null;
        UserData owner = owner( session, values, c );
        List<Field> offered = request.getAction().getFields( session.user.supporter ? ContextType.supporter : ContextType.enduser );
        ArrayList<FormField> fields = new ArrayList<>();
        for( FormField template : desk.seed.form ) {
            Field field = Field.valueOf( template.getField() );
            if( offered == null || !offered.contains( field ) ) {
                continue;
            }
            String value = values.containsKey( field.name() ) ? values.get( field.name() )
                            : c != null ? Field.getStringRepresentation( c.data.get( field ) ) : template.getValue();
            if( template.getTypeId() > 0 && "0".equals( value ) ) {
                value = null; // a select that was never set
            }
            String display = null;
            if( field == Field.TICKETDATA_OWNER ) {
                value = owner.userName;
                display = owner.displayName;
            } else if( template.getTypeId() > 0 && !isEmpty( value ) ) {
                display = desk.name( template.getTypeId(), value );
            }
            boolean html = field == Field.TICKETDATA_PREVIEW && (c != null && !values.containsKey( field.name() ) ? c.html
                            : request.getHtmlFields() != null && request.getHtmlFields().contains( field.name() ));
            fields.add( new FormField( field.name(), value, display, template.getNotAllowedValue(), template.getImageURL(),
                            template.getOptions() | (html ? FormField.Option.HTMLCONTENT : 0), template.getDisplayType(), template.getTypeId() ) );
        }
        return new CreateOrEditTicketResponseData( fields );
    }

    /**
     * @return the owner the form names (user name or id), else the ticket's, else the user himself
     */
    private UserData owner( Session session, Map<String, String> values, Case c ) throws HelpDeskException {
        String name = values.get( Field.TICKETDATA_OWNER.name() );
        UserData owner = name != null ? desk.user( name ) : c != null ? desk.user( c.owner() ) : session.user;
        if( owner == null ) {
            throw new HelpDeskException( "The user " + name + " does not exist." );
        }
        return owner;
    }

    /**
     * Creates an inquiry or changes one. Sent with a resource it is authorized (state 100) and leaves the inquiries.
     */
    private Object createOrEdit( Session session, CreateOrEditTicketActionRequestData request, Map<String, byte[]> parts ) throws HelpDeskException {
        HashMap<String, String> values = new HashMap<>();
        for( FormField template : desk.seed.form ) {
            if( template.getValue() != null ) {
                values.put( template.getField(), template.getValue() );
            }
        }
        values.putAll( request.getFields() );
        boolean edit = request.getAction() == ActionType.editInquiry;
        Case c = edit ? ticket( Integer.parseInt( values.get( Field.TICKETDATA_TICKETID.name() ) ) ) : new Case();
        UserData owner = owner( session, values, edit ? c : null );
        String preview = values.get( Field.TICKETDATA_PREVIEW.name() );
        if( isEmpty( values.get( Field.TICKETDATA_SUBJECT.name() ) ) && isEmpty( preview ) ) {
            throw new HelpDeskException( "The ticket needs a subject or a description." );
        }
        String resource = values.get( Field.TICKETDATA_RESOURCEID.name() );
        boolean dispatch = request.shouldDispatch() && !isEmpty( resource ) && !"0".equals( resource );
        if( request.shouldDispatch() ) {
            for( FormField template : desk.seed.form ) {
                if( template.hasOption( FormField.Option.MANDATORY ) && isEmpty( values.get( template.getField() ) ) ) {
                    throw new HelpDeskException( desk.seed.fields.getOrDefault( template.getField(), template.getField() ) + " is mandatory." );
                }
            }
        }
        if( !edit ) {
            c.id = desk.tickets.keySet().stream().mapToInt( Integer::intValue ).max().orElse( 0 ) + 1;
            c.data.put( Field.TICKETDATA_TICKETID, c.id );
            c.data.put( Field.TICKETDATA_INQUIRYDATE, new Date() );
            c.data.put( Field.TICKETDATA_RESOURCEID, 0 );
            desk.tickets.put( c.id, c );
        }
        c.data.put( Field.TICKETDATA_OWNER, owner.userName );
        for( Map.Entry<String, String> value : values.entrySet() ) {
            Field field = Field.valueOf( value.getKey() );
            if( field == Field.TICKETDATA_TICKETID || field == Field.TICKETDATA_OWNER || field == Field.TICKETDATA_PREVIEW ) {
                continue;
            }
            String text = value.getValue();
            Class<?> type = field.getClassType();
            c.data.put( field, isEmpty( text ) ? (type == Integer.class ? (Object)0 : null)
                            : type == Integer.class ? Integer.valueOf( text ) : type == Date.class ? new Date( Long.parseLong( text ) ) : text );
            c.data.remove( field, null );
        }
        boolean html = request.getHtmlFields() != null && request.getHtmlFields().contains( Field.TICKETDATA_PREVIEW.name() );
        int stepId = -1;
        if( !edit ) {
            stepId = desk.addStep( c, session.user, Action.AKTION_ANFRAGEN, preview, html, System.currentTimeMillis() ).getReaStepId();
        } else if( !isEmpty( preview ) ) {
            c.data.put( Field.TICKETDATA_PREVIEW, preview );
            c.html = html;
        }
        if( dispatch ) {
            desk.addStep( c, session.user, Action.AKTION_AUTORISIEREN, null, false, System.currentTimeMillis() );
        }
        store( c, stepId, request.getAttachments(), parts );
        desk.changed( c );
        return NONE;
    }
}
