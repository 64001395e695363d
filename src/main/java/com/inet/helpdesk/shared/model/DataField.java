package com.inet.helpdesk.shared.model;

import com.inet.helpdesk.shared.rpc.RPCUtils;

import java.io.Serializable;

/**
 * A DataField represent a value for a {@link User} or for a {@link Ticket}
 */
public class DataField implements Serializable {
    private static final long serialVersionUID = 1L;
    private String field;
    private String jsonValue;
    /**
     * This remembers a failed name lookup so getField does not retry it. Because it is transient,
     * it is false again after deserialization, so the lookup then runs once more.
     */
    private transient boolean fieldResolved = false;

    /*
     * Yes it is private but used by Java.
     */
    @SuppressWarnings("unused")
    private DataField() {
        this.field = null;
        this.jsonValue = null;
    }

    /**
     * 
     * @param field The {@link Field}
     * @param data The data
     */
    public DataField(Field field, Object data) {
        this.fieldInstance = field;
        this.field = fieldInstance.name();
        // The value is stored only as JSON; getValue converts it back to the requested class.
        this.jsonValue = RPCUtils.toJson(data);
    }

    /**
     * @param fieldName The name of the field
     * @param data The data
     */
    public DataField(String fieldName, Object data) {
        this.fieldInstance = null;
        this.field = fieldName;
        this.jsonValue = RPCUtils.toJson(data);
    }

    /**
     * This is not serialized. After deserialization it is rebuilt lazily from the stored name.
     */
    private transient Field fieldInstance;

    public Field getField() {
        if (fieldInstance == null && !fieldResolved) {
            fieldResolved = true;
            try {
                // An unknown name leaves fieldInstance null, and getField keeps returning null.
                fieldInstance = Field.valueOf(field);
            } catch (IllegalArgumentException ex) {
            }
        }
        return fieldInstance;
    }

    public String getKey() {
        return field;
    }

    public <T> T getValue(Class<T> clazz) {
        return RPCUtils.fromJson(jsonValue, clazz);
    }

    public String getJsonValue() {
        return jsonValue;
    }

    @Override
    public String toString() {
        return field + "=" + jsonValue;
    }

    public void setJsonValue(String jsonValue) {
        this.jsonValue = jsonValue;
    }
}
