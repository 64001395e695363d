package com.inet.helpdesk.shared.rpc;

import com.inet.lib.json.Json;

import java.util.Map;

/**
 * Static utilities for RPC command and data object handling.
 *
 */
public class RPCUtils {

    /**
     * @param data object
     * @return string resulting from data object's serialization
     */
    public static String toJson(Object data) {
        // A new Json instance is created per call, so no parser state is shared between calls or
        // threads.
        StringBuilder json = new StringBuilder();
        Json jsonUtils = new Json();
        jsonUtils.toJson(data, json);
        return json.toString();
    }

    /**
     * @param json string
     * @param clazz the data object class
     * @param <T> object type
     * @return the deserialized object
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        Json jsonUtils = new Json();
        return jsonUtils.fromJson(json, clazz);
    }

    /**
     * @param json string
     * @param clazz the data object class
     * @param extraFields the extra fields for serialization that are document independent
     * @param <T> object type
     * @return the deserialized object
     */
    public static <T> T fromJson(String json, Class<T> clazz, Map<Object, Map<String, String>> extraFields) {
        // The map is handed to the parser unchanged. Packet reads it back per data object through
        // getExtraData.
        Json jsonUtils = new Json();
        return jsonUtils.fromJson(json, clazz, extraFields);
    }

}
