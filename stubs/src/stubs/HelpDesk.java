// Stand-in for the help desk server: its state in memory (users, catalogues, tickets with steps and
// attachments, sessions), seeded from stubs/data.json, and the rules the servlets share.
package stubs;

import com.inet.helpdesk.core.model.general.AbstractData;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo.TicketPermission;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.mobilerpc.data.TicketAnswerActionRequestData;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.User;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stubs.SeedData.ActionData;
import stubs.SeedData.AttachmentData;
import stubs.SeedData.Item;
import stubs.SeedData.StepData;
import stubs.SeedData.TicketData;
import stubs.SeedData.UserData;

/**
 * The help desk: what it knows and how a ticket changes. Every change of a ticket sets its version to the next value
 * of one global counter, so the sync, the group tree and the polling see it.
 */
public class HelpDesk {

    /**
     * A failure the client shows to the user, answered as an error packet.
     */
    static class HelpDeskException extends Exception {
        HelpDeskException( String message ) {
            super( message );
        }
    }

    /**
     * A logged in user, known by the session cookie; viewing holds the tickets the user has open.
     */
    static class Session {
        final String            id   = UUID.randomUUID().toString();

        final UserData          user;

        final HashSet<Integer>  viewing = new HashSet<>();

        Session( UserData user ) {
            this.user = user;
        }
    }

    /**
     * A ticket. Its fields are kept as the values the app's Ticket carries, except the owner, kept as user name.
     */
    static class Case {
        int                                    id, version, unreadStatus = 100;

        boolean                                html;

        final LinkedHashMap<Field, Object>     data        = new LinkedHashMap<>();

        final ArrayList<ReaStep>               steps       = new ArrayList<>();

        final ArrayList<AttachmentDescription> attachments = new ArrayList<>();

        /** The bytes of the attachments, keyed by their path under images/. */
        final HashMap<String, byte[]>          files       = new HashMap<>();

        /** The answers sent as e-mail, as the app sent them (text, receivers, sender, files). */
        final ArrayList<TicketAnswerActionRequestData> mails = new ArrayList<>();

        int num( Field field ) {
            Object value = data.get( field );
            return value == null ? 0 : ((Number)value).intValue();
        }

        String owner() {
            return (String)data.get( Field.TICKETDATA_OWNER );
        }
    }

    final SeedData                           seed;

    final LinkedHashMap<Integer, Case>       tickets  = new LinkedHashMap<>();

    final HashMap<String, Session>           sessions = new HashMap<>();

    /** The ticket ids found by each search, keyed by search id. */
    private final HashMap<Integer, List<Integer>> searches = new HashMap<>();

    /** The global change counter; its value is the version of the group tree. */
    int                                      version;

    /** Ids of steps and searches. */
    private int                              ids;

    /**
     * Seeds the state: the tickets of the file, then the generated ones, each a few hours younger than the one before.
     *
     * @param seed the seed data
     */
    HelpDesk( SeedData seed ) {
        this.seed = seed;
        ArrayList<TicketData> all = new ArrayList<>( seed.tickets );
        SeedData.Generated gen = seed.generated;
        ArrayList<UserData> endUsers = new ArrayList<>();
        for( UserData user : seed.users ) {
            if( !user.supporter ) {
                endUsers.add( user );
            }
        }
        for( int i = 0; gen != null && i < gen.count; i++ ) {
            TicketData data = new TicketData();
            data.id = gen.firstId + i;
            data.resource = gen.resource;
            data.owner = endUsers.get( i % endUsers.size() ).userName;
            data.subject = String.format( gen.subject, data.id );
            data.status = i % 2 == 0 ? 100 : 103;
            data.priority = seed.priorities.get( i % seed.priorities.size() ).id;
            StepData mail = new StepData();
            mail.action = Action.AKTION_EMAIL_EMPFANGEN;
            mail.sender = data.owner;
            mail.text = String.format( gen.text, data.id );
            StepData authorized = new StepData();
            authorized.action = Action.AKTION_AUTORISIEREN;
            authorized.sender = item( seed.resources, gen.resource ).members.get( 0 );
            data.steps.add( mail );
            data.steps.add( authorized );
            all.add( data );
        }
        long time = System.currentTimeMillis() - all.size() * 3 * 3600000L;
        for( TicketData data : all ) {
            time += 3 * 3600000L;
            Case c = new Case();
            c.id = data.id;
            c.version = ++version;
            c.data.put( Field.TICKETDATA_TICKETID, data.id );
            c.data.put( Field.TICKETDATA_OWNER, data.owner );
            c.data.put( Field.TICKETDATA_SUBJECT, data.subject );
            c.data.put( Field.TICKETDATA_RESOURCEID, data.resource );
            c.data.put( Field.TICKETDATA_PRIORITYID, data.priority );
            c.data.put( Field.TICKETDATA_INQUIRYDATE, new Date( time ) );
            if( data.category != null ) {
                c.data.put( Field.TICKETDATA_CATEGORY, data.category );
            }
            if( data.ticketField1 != null ) {
                c.data.put( Field.TICKETDATA_TICKETFIELD1, data.ticketField1 );
            }
            for( int i = 0; i < data.steps.size(); i++ ) {
                StepData step = data.steps.get( i );
                addStep( c, user( step.sender ), step.action, step.text, step.html, time - (data.steps.size() - i) * 600000L );
            }
            c.data.put( Field.TICKETDATA_STATUSID, data.status );
            for( AttachmentData file : data.attachments ) {
                int stepId = file.step < 0 ? -1 : c.steps.get( file.step ).getReaStepId();
                attach( c, stepId, file.name, time, file.text.getBytes( StandardCharsets.UTF_8 ) );
            }
            tickets.put( c.id, c );
        }
    }

    /**
     * @return the user with this name and password, or null
     */
    UserData login( String userName, String password ) {
        UserData user = user( userName );
        return user != null && user.password.equals( password ) ? user : null;
    }

    /**
     * Finds a user by user name or by numeric id (the position in the seed file, from 1).
     *
     * @param nameOrId the user name or id
     * @return the user or null
     */
    UserData user( String nameOrId ) {
        for( int i = 0; i < seed.users.size(); i++ ) {
            UserData user = seed.users.get( i );
            if( user.userName.equals( nameOrId ) || String.valueOf( i + 1 ).equals( nameOrId ) ) {
                return user;
            }
        }
        return null;
    }

    /**
     * @return the user as the app's User: name, display name, e-mail, phone, location, group, department, language
     */
    User toUser( UserData data ) {
        User user = new User();
        user.addData( Field.USERDATA_USERNAME, data.userName );
        user.addData( Field.USERDATA_DISPLAYNAME, data.displayName );
        if( data.email != null ) {
            user.addData( Field.USERDATA_EMAIL, new String[] { data.email } );
        }
        user.addData( Field.USERDATA_TELEPHONE, data.phone );
        user.addData( Field.USERDATA_LOCATION, data.location );
        user.addData( Field.USERDATA_LOCATION_DISPLAYNAME, name( AbstractData.TYPE_ORT, String.valueOf( data.location ) ) );
        user.addData( Field.USERDATA_GROUP, data.group );
        user.addData( Field.USERDATA_GROUP_DISPLAYNAME, name( AbstractData.TYPE_BENUTZERGRUPPE, String.valueOf( data.group ) ) );
        user.addData( Field.USERDATA_DEPARTMENT, data.department );
        user.addData( Field.USERDATA_LANGUAGE, seed.language );
        return user;
    }

    static Item item( List<Item> items, int id ) {
        for( Item item : items ) {
            if( item.id == id ) {
                return item;
            }
        }
        return null;
    }

    /**
     * The values of a group type as the app's Entry list: states 0, resources 1 (nested by parent), priorities 2,
     * locations 5 and the data lists of the seed file. Categories are strings, so their key is the name.
     *
     * @param type the group type
     * @return the entries
     */
    ArrayList<Entry> catalogue( int type ) {
        List<Item> items;
        switch( type ) {
            case AbstractData.TYPE_STATUS:
                items = seed.states;
                break;
            case AbstractData.TYPE_RESOURCE:
                items = seed.resources;
                break;
            case AbstractData.TYPE_PRIORITAET:
                items = seed.priorities;
                break;
            case AbstractData.TYPE_ORT:
                items = seed.locations;
                break;
            default:
                items = seed.lists.getOrDefault( String.valueOf( type ), new ArrayList<>() );
        }
        HashMap<Integer, Entry> entries = new HashMap<>();
        ArrayList<Entry> roots = new ArrayList<>();
        for( Item item : items ) {
            Entry entry = new Entry( type, item.id, type == AbstractData.TYPE_KATEGORIE ? item.name : null, item.name );
            entry.setImageName( image( type, item.id ) );
            entries.put( item.id, entry );
        }
        for( Item item : items ) {
            Entry parent = entries.get( item.parent );
            if( item.parent != 0 && parent != null ) {
                parent.addChild( entries.get( item.id ) );
            } else {
                roots.add( entries.get( item.id ) );
            }
        }
        return roots;
    }

    /**
     * @return the name of the image of a catalogue value, one colour each, or null where the app shows none
     */
    static String image( int type, int id ) {
        switch( type ) {
            case AbstractData.TYPE_STATUS:
                return "state" + id + ".png";
            case AbstractData.TYPE_RESOURCE:
                return "resource" + id + ".png";
            case AbstractData.TYPE_PRIORITAET:
                return "priority" + id + ".png";
            default:
                return null;
        }
    }

    /**
     * @return the display name of a group key of the type, or the key where the catalogue has none; empty for the
     *         unset value 0
     */
    String name( int type, String key ) {
        ArrayList<Entry> entries = catalogue( type );
        for( int i = 0; i < entries.size(); i++ ) {
            Entry entry = entries.get( i );
            entries.addAll( entry.getChildren() );
            if( key.equals( entry.getStringKey() != null ? entry.getStringKey() : String.valueOf( entry.getId() ) ) ) {
                return entry.getDisplayName();
            }
        }
        return "0".equals( key ) ? "" : key;
    }

    /**
     * @return the ticket's group key of the type: its state, resource, priority, classification, category, the owner's
     *         location or user group, or its last editor; null for other types or no value
     */
    String key( Case c, int type ) {
        Object value;
        switch( type ) {
            case AbstractData.TYPE_STATUS:
                value = c.data.get( Field.TICKETDATA_STATUSID );
                break;
            case AbstractData.TYPE_RESOURCE:
                value = c.data.get( Field.TICKETDATA_RESOURCEID );
                break;
            case AbstractData.TYPE_PRIORITAET:
                value = c.data.get( Field.TICKETDATA_PRIORITYID );
                break;
            case AbstractData.TYPE_KLASSIFIZIERUNG:
                value = c.data.get( Field.TICKETDATA_CLASSIFICATIONID );
                break;
            case AbstractData.TYPE_KATEGORIE:
                value = c.data.get( Field.TICKETDATA_CATEGORY );
                break;
            case AbstractData.TYPE_ORT:
                value = user( c.owner() ).location;
                break;
            case AbstractData.TYPE_BENUTZERGRUPPE:
                value = user( c.owner() ).group;
                break;
            case AbstractData.TYPE_LAST_EDITOR:
                value = c.data.get( Field.TICKETDATA_LASTTEXTEDITOR );
                break;
            default:
                value = null;
        }
        return value == null ? null : String.valueOf( value );
    }

    /**
     * @return whether the ticket belongs to the group; a resource holds the tickets of its sub resources too; no
     *         type or no key is no restriction
     */
    boolean inGroup( Case c, int type, String key ) {
        if( type < 0 || key == null ) {
            return true;
        }
        if( type == AbstractData.TYPE_RESOURCE ) {
            int id = c.num( Field.TICKETDATA_RESOURCEID );
            while( !key.equals( String.valueOf( id ) ) ) {
                Item resource = item( seed.resources, id );
                if( resource == null || resource.parent == 0 ) {
                    return false;
                }
                id = resource.parent;
            }
            return true;
        }
        return key.equals( key( c, type ) );
    }

    boolean isMember( UserData user, int resourceId ) {
        Item resource = item( seed.resources, resourceId );
        return resource != null && resource.members.contains( user.userName );
    }

    /**
     * The open tickets a session sees: inquiries (state 0) or the others; an end user sees his own only, a supporter
     * in "my resources" those of his resources.
     *
     * @param session the session
     * @param onlyMine only the user's resources
     * @param inquiries the inquiries instead of the others
     * @return the tickets in the order they were made
     */
    List<Case> scope( Session session, boolean onlyMine, boolean inquiries ) {
        ArrayList<Case> result = new ArrayList<>();
        for( Case c : tickets.values() ) {
            int status = c.num( Field.TICKETDATA_STATUSID );
            if( status >= 300 || (status == 0) != inquiries ) {
                continue;
            }
            if( session.user.supporter ? !onlyMine || isMember( session.user, c.num( Field.TICKETDATA_RESOURCEID ) ) : session.user.userName.equals( c.owner() ) ) {
                result.add( c );
            }
        }
        return result;
    }

    /**
     * Runs a search over the tickets, or takes the result an earlier run kept under its id.
     *
     * @param scope the tickets to search, reduced to the result
     * @param query the query, null for none
     * @param searchId the id of an earlier run
     * @param restart whether to run it again
     * @return the id the result is kept under, -1 without a query
     */
    int search( List<Case> scope, String query, int searchId, boolean restart ) {
        if( query == null ) {
            return -1;
        }
        if( restart || !searches.containsKey( searchId ) ) {
            String q = query.toLowerCase( Locale.ROOT );
            ArrayList<Integer> found = new ArrayList<>();
            for( Case c : scope ) {
                StringBuilder text = new StringBuilder().append( c.id ).append( ' ' ).append( c.data.get( Field.TICKETDATA_SUBJECT ) )
                                .append( ' ' ).append( user( c.owner() ).displayName );
                for( ReaStep step : c.steps ) {
                    text.append( ' ' ).append( step.getContent() );
                }
                if( text.toString().toLowerCase( Locale.ROOT ).contains( q ) ) {
                    found.add( c.id );
                }
            }
            searchId = ++ids;
            searches.put( searchId, found );
        }
        List<Integer> found = searches.get( searchId );
        scope.removeIf( c -> !found.contains( c.id ) );
        return searchId;
    }

    /**
     * @return the ticket as the app's Ticket
     */
    Ticket toTicket( Case c ) {
        Ticket ticket = new Ticket( c.version, c.id, c.num( Field.TICKETDATA_RESOURCEID ), null, null, 0, 0 );
        for( Map.Entry<Field, Object> field : c.data.entrySet() ) {
            Object value = field.getValue();
            ticket.setData( field.getKey(), field.getKey() == Field.TICKETDATA_OWNER ? toUser( user( (String)value ) ) : value );
        }
        ticket.setHtmlContent( c.html );
        return ticket;
    }

    /**
     * @return the action with its target state (the current one where it keeps the state), or null if unknown
     */
    Action action( int actionId, int currentState ) {
        for( ActionData a : seed.actions ) {
            if( a.id == actionId ) {
                return new Action( a.id, a.name, a.state >= 0 ? a.state : currentState, Action.isSystemStep( a.id ), a.intern, false, a.special );
            }
        }
        return null;
    }

    /**
     * Adds a step and sets the ticket's state to the step's. Text and last editor become the ticket's preview.
     *
     * @param c the ticket
     * @param sender who made the step
     * @param actionId the action
     * @param text the content, may be null
     * @param html whether the content is HTML
     * @param time the time of the step
     * @return the step
     */
    ReaStep addStep( Case c, UserData sender, int actionId, String text, boolean html, long time ) {
        Action action = action( actionId, c.num( Field.TICKETDATA_STATUSID ) );
        String description = text == null ? "" : text.replaceAll( "<head.*?</head>|<[^>]*>", " " ).replaceAll( "\\s+", " " ).trim();
        if( description.length() > 80 ) {
            description = description.substring( 0, 77 ) + "...";
        }
        ReaStep step = new ReaStep( ++ids, action, action.getStateId(), new Date( time ), toUser( sender ), description.isEmpty() ? action.getName() : description, text, html );
        c.steps.add( step );
        c.data.put( Field.TICKETDATA_STATUSID, action.getStateId() );
        c.data.put( Field.TICKETDATA_LASTMODIFIED, new Date( time ) );
        if( text != null && !text.trim().isEmpty() ) {
            c.data.put( Field.TICKETDATA_PREVIEW, text );
            c.data.put( Field.TICKETDATA_LASTTEXTEDITOR, sender.displayName );
            c.html = html;
        }
        return step;
    }

    /**
     * Stores a file with the ticket, for a step or (step id -1) for the ticket itself.
     */
    void attach( Case c, int stepId, String name, long lastModified, byte[] content ) {
        String path = "/Attachments/" + c.id + "/" + (stepId >= 0 ? stepId + "/" : "") + name;
        AttachmentDescription attachment = new AttachmentDescription();
        attachment.setFilePath( path );
        attachment.setFileName( name );
        attachment.setFilesize( content.length );
        attachment.setFileExtension( name.lastIndexOf( '.' ) < 0 ? "" : name.substring( name.lastIndexOf( '.' ) ).toLowerCase( Locale.ROOT ) );
        attachment.setTicketId( c.id );
        attachment.setStepId( stepId );
        attachment.setLastModified( lastModified );
        c.attachments.add( attachment );
        c.files.put( path, content );
        c.data.put( Field.TICKETDATA_HASATTACHMENTS, Boolean.TRUE );
    }

    /**
     * @param path a path under images/, /Attachments/ticket id/[step id/]name
     * @return the file's content, or null
     */
    byte[] file( String path ) {
        String[] parts = path.split( "/" );
        Case c = parts.length > 3 && parts[2].matches( "\\d+" ) ? tickets.get( Integer.valueOf( parts[2] ) ) : null;
        return c == null ? null : c.files.get( path );
    }

    /**
     * Marks a change of the ticket: the next version.
     */
    void changed( Case c ) {
        c.version = ++version;
    }

    /**
     * What the user may do with the ticket: a supporter reads all and works on open ones, an end user reads his own.
     */
    TicketPermissionsInfo permissions( Session session, Case c ) {
        ArrayList<TicketPermission> permissions = new ArrayList<>();
        int status = c.num( Field.TICKETDATA_STATUSID );
        if( session.user.supporter || session.user.userName.equals( c.owner() ) ) {
            permissions.add( TicketPermission.READABLE );
        }
        if( session.user.supporter && status < 300 ) {
            permissions.add( TicketPermission.EDITABLE );
            permissions.add( TicketPermission.ANSWERABLE );
            permissions.add( TicketPermission.COMMENTABLE );
            if( status != 0 ) {
                permissions.add( TicketPermission.FINISHABLE );
                permissions.add( TicketPermission.ESCALATABLE );
                permissions.add( TicketPermission.DELETABLE );
            }
        }
        return new TicketPermissionsInfo( permissions );
    }

    /**
     * @return the users who have the ticket open in their sessions, the caller among them: the app shows them when
     *         there are more than one
     */
    ArrayList<User> viewers( Session session, Case c ) {
        ArrayList<User> users = new ArrayList<>();
        HashSet<String> names = new HashSet<>();
        for( Session other : sessions.values() ) {
            if( other.viewing.contains( c.id ) && names.add( other.user.userName ) ) {
                users.add( toUser( other.user ) );
            }
        }
        return users;
    }
}
