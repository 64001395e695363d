/*
 * Holds a user's values as a list of DataField entries that are matched by their Field constant.
 * The add and set methods remove the first entry for the same Field and then append the new one,
 * so a replaced value moves to the end of the list.
 */
package com.inet.helpdesk.shared.model;

import java.io.Serializable;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * User that contains all user data of the resource.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<DataField> data = new ArrayList<DataField>();

    /**
     * Breaking right after the removal stops the for-each loop from stepping on after the list has
     * changed, which would throw ConcurrentModificationException.
     */
    public void addData(Field field, Object data) {
        for (DataField df : this.data) {
            if (df.getField() == field) {
                this.data.remove(df);
                break;
            }
        }
        this.data.add(new DataField(field, data));
    }

    public void setData(Field field, Object newValue) {
        for (DataField df : this.data) {
            if (df.getField() == field) {
                this.data.remove(df);
                break;
            }
        }
        this.data.add(new DataField(field, newValue));
    }

    public void removeData(DataField dataField) {
        this.data.remove(dataField);
    }

    public void removeField(Field field) {
        for (int i = 0; i < data.size(); i++) {
            DataField dataField = data.get(i);
            if (dataField.getField() == field) {
                // The i-- makes the loop recheck the index that the next entry shifted into, so
                // every match is removed.
                data.remove(i--);
            }
        }
    }

    /**
     * An entry whose name resolves to no Field has getField() null, so it replaces the first other
     * unresolved entry in the list, whatever that entry's key is.
     */
    public void addData(DataField dataField) {
        for (DataField df : data) {
            if (df.getField() == dataField.getField()) {
                data.remove(df);
                break;
            }
        }
        data.add(dataField);
    }

    @Nonnull
    public String getDisplayName() {
        Object value = getValue(Field.USERDATA_DISPLAYNAME, String.class);
        if (value == null)
            throw new NullPointerException("DisplayName is null");
        return value.toString();
    }

    @Nonnull
    public String getUserName() {
        Object value = getValue(Field.USERDATA_USERNAME, String.class);
        if (value == null)
            throw new NullPointerException("UserName is null");
        return value.toString();
    }

    public ArrayList<DataField> getData() {
        return data;
    }

    /**
     * Returns the first matching entry decoded into clazz, or null when no entry has that Field.
     */
    public <T> T getValue(Field fieldUserField, Class<T> clazz) {
        for (DataField dataField : data) {
            if (fieldUserField.equals(dataField.getField())) {
                return dataField.getValue(clazz);
            }
        }
        return null;
    }
}
