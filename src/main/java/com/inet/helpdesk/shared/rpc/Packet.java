package com.inet.helpdesk.shared.rpc;

import com.inet.lib.json.Json;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * A client/server message consisting of a string command and a JSON data payload.
 *
 */
public class Packet {

    /**
     * A constant for the "error" command.
     */
    public static final String COMMAND_ERROR = "error";

    /**
     * Only cmd and json travel. extraFields is transient and exists only on the receiving object.
     */
    private String cmd; // command for receiving object

    private String json; // data object

    /**
     * This map stays null until getData is called, so calling getExtraData first throws
     * NullPointerException.
     */
    private transient Map<Object, Map<String, String>> extraFields; // non-transferable data

    private Packet() { // used for deserialization
    }

    /**
     * create packet with command a json data transfer object
     *
     * @param cmd command that identifies this packet
     * @param data data object for transfer
     */
    public Packet(String cmd, Object data) {
        this.cmd = cmd;
        // The data is serialized now, so later changes to the data object do not reach the packet.
        this.json = RPCUtils.toJson(data);
    }

    /**
     * create packet for sending an exception/Throwable.
     *
     * @param exception exception for transfer
     */
    public Packet(Throwable exception) {
        // Only toString() is sent, which is the class name and message as a JSON string. The stack
        // trace and the cause are dropped.
        this(COMMAND_ERROR, exception.toString());
    }

    /**
     * read command
     *
     * @return command
     */
    public String getCmd() {
        return cmd;
    }

    /**
     * read json string
     *
     * @return json string
     */
    public String getJson() {
        return json;
    }

    /**
     * set json string
     *
     * @param json string
     */
    public void setJson(String json) {
        this.json = json;
    }

    /**
     * @return true if this packet signals an exception
     */
    public boolean isError() {
        return COMMAND_ERROR.equals(getCmd());
    }

    /**
     * get a data object, if its expected the command should be checked by caler before
     * @param clazz the data object class
     * @param <T> the data object
     * @return the data object read from json string
     */
    public <T> T getData(Class<T> clazz) {
        // Each call replaces the map, so extra values from an earlier getData call are lost.
        extraFields = new HashMap<>();
        return RPCUtils.fromJson(json, clazz, extraFields);
    }

    /**
     * get a data object, if its expected the command should be checked by caler before
     * @param type the data object type
     * @return the object
     */
    public Object getData(Type type) {
        extraFields = new HashMap<>();
        Json json = new Json();
        return json.fromJson(this.json, type, extraFields);
    }

    /**
     * get extra data, not part of the data object
     * @param object the data object the field is belonging to
     * @param field the field name
     * @param clazz the fields object class
     * @param <T> the field object
     * @return the fields data object read from json string
     */
    public <T> T getExtraData(Object object, String field, Class<T> clazz) {
        // The lookup uses the object's equals and hashCode, so pass the object that getData
        // returned.
        Map<String, String> decodedValues = extraFields.get(object);
        if (decodedValues == null) {
            return null;
        }
        String base64 = decodedValues.get(field);
        if (base64 == null) {
            return null;
        }
        // The stored string is parsed as JSON into the requested class.
        return RPCUtils.fromJson(base64, clazz);
    }

}
