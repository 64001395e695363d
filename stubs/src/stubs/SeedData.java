// Stand-in for the help desk server: the seed data it starts with, read from stubs/data.json.
package stubs;

import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.lib.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The content of the seed file, as the app's Json reads it. Each list keeps the order of the file.
 */
public class SeedData {

    /** The file read by {@link #load()}, relative to the project's root. */
    public static final String FILE = "stubs/data.json";

    String                             language;

    boolean                            effortMandatory;

    ArrayList<UserData>                users;

    ArrayList<Item>                    locations;

    ArrayList<Item>                    resources;

    ArrayList<Item>                    states;

    ArrayList<Item>                    priorities;

    /** Further data lists of mobile_getdata, keyed by group type (3 classifications, 4 categories, 6 user groups). */
    HashMap<String, ArrayList<Item>>   lists;

    /** Display names of the fields, keyed by the name of the Field constant. */
    HashMap<String, String>            fields;

    ArrayList<ActionData>              actions;

    /** Layout of the create and edit form; a field the action does not offer is left out. */
    ArrayList<FormField>               form;

    ArrayList<TicketData>              tickets;

    Generated                          generated;

    /**
     * A user: a supporter works on tickets, any other user is an end user who only sees his own.
     */
    static class UserData {
        String  userName, password, displayName, email, phone, department, signature;

        int     location, group;

        boolean supporter, dispatcher;
    }

    /**
     * An entry of a catalogue: location, resource (with parent and member user names), state, priority, data list entry.
     */
    static class Item {
        int               id, parent;

        String            name;

        ArrayList<String> members = new ArrayList<>();
    }

    /**
     * An action; state -1 keeps the ticket's state, offer marks the actions of the edit screen.
     */
    static class ActionData {
        int     id, state, special;

        String  name;

        boolean intern, offer;
    }

    static class TicketData {
        int                      id, resource, status, priority;

        String                   owner, subject, category, ticketField1;

        ArrayList<StepData>      steps       = new ArrayList<>();

        ArrayList<AttachmentData> attachments = new ArrayList<>();
    }

    static class StepData {
        int     action;

        String  sender, text;

        boolean html;
    }

    /**
     * A small text file; step is the index of the ticket's step it belongs to, -1 for the ticket itself.
     */
    static class AttachmentData {
        int    step;

        String name, text;
    }

    /**
     * Count similar tickets made in code for one resource, so that its list needs "load more".
     */
    static class Generated {
        int    count, firstId, resource;

        String subject, text;
    }

    /**
     * Reads the seed file {@link #FILE}; keys without a field here (its "about") are passed over.
     *
     * @return the seed data
     * @throws IOException if the file can't be read
     */
    public static SeedData load() throws IOException {
        try( InputStream in = Files.newInputStream( Paths.get( FILE ) ) ) {
            return new Json().fromJson( in, SeedData.class, new HashMap<>(), null );
        }
    }
}
