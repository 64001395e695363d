package com.inet.helpdesk.core.model.general;

import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This abstract class represents VOs.
 *
 */
public abstract class AbstractData implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Values stored in groupType through the constructor.
     */
    public static final int TYPE_STATUS = 0;
    public static final int TYPE_RESOURCE = 1;
    public static final int TYPE_PRIORITAET = 2;
    public static final int TYPE_KLASSIFIZIERUNG = 3;
    public static final int TYPE_KATEGORIE = 4;
    public static final int TYPE_ORT = 5;
    public static final int TYPE_BENUTZERGRUPPE = 6;
    public static final int TYPE_ITIL = 7;
    public static final int TYPE_FREI = 8;
    public static final int TYPE_LAST_EDITOR = 9;
    public static final int TYPE_PREDEFINED_TICKETFIELD1 = 10;
    public static final int TYPE_PREDEFINED_TICKETFIELD2 = 11;
    public static final int TYPE_PREDEFINED_TICKETFIELD3 = 12;
    
    /**
     * typeId holds the id and groupType holds the type. getTypeId returns groupType and getId
     * returns typeId.
     */
    private int typeId;
    private String displayName;
    
    private ArrayList<DataField> data = new ArrayList<DataField>();
    
    private int groupType;
    
    /**
     * constructor.
     */
    public AbstractData() {
        super();
    }
    
    /**
     * constructor.
     * 
     * @param type the type of this data
     * @param id the id of this data
     * @param name the name of this data
     */
    public AbstractData(int type, int id, String name) {
        super();
        groupType = type;
        typeId = id;
        displayName = name;
    }
    
    /**
     * returns the type id.
     * 
     * @return the type id
     */
    public int getTypeId() {
        return groupType;
    }
    
    /**
     * returns the id.
     * 
     * @return the id
     */
    public int getId() {
        return typeId;
    }
    
    /**
     * sets the id.
     * 
     * @param id the id to set
     */
    public void setId(int id) {
        typeId = id;
    }
    
    /**
     * returns the display name.
     * 
     * @return the display name
     */
    public String getDisplayName() {
        // Never returns null. A missing name reads as "".
        if (displayName == null) {
            return "";
        }
        return displayName;
    }
    
    /**
     * sets the display name.
     * 
     * @param displayName the display name to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    /**
     * sets the deleted property.
     * 
     * @param b0 <code>true</code> to mark as deleted
     */
    public void setDeleted(boolean b0) {
        setData(Field.RESOURCE_DELETED, b0);
    }

    /**
     * returns if this data is marked as deleted.
     * 
     * @return <code>true</code> if marked as deleted
     */
    public boolean isDeleted() {
        // With no entry, deleted defaults to false, while writable and readable default to true.
        return (Boolean)getData(Field.RESOURCE_DELETED, Boolean.FALSE);
    }

    /**
     * sets the writeable property.
     * 
     * @param b0 <code>true</code> to mark as writeable
     */
    public void setWriteable(boolean b0) {
        setData(Field.RESOURCE_WRITABLE, b0);
    }
    
    /**
     * sets the readable property.
     * 
     * @param b0 <code>true</code> to mark as readable
     */
    public void setReadable(boolean b0) {
        setData(Field.RESOURCE_READABLE, b0);
    }
    
    /**
     * sets the image name property.
     * 
     * @param string the image name to set
     */
    public void setImageName(String string){
        setData(Field.RESOURCE_IMAGEURL, string);
    }
    
    /**
     * returns the image name property.
     * 
     * @return the image name
     */
    public String getImageName(){
        return (String)getData(Field.RESOURCE_IMAGEURL, null);
    }
    
    /**
     * returns the writeable property.
     * 
     * @return <code>true</code> if marked as writeable
     */
    public boolean isWriteable() {
        return (Boolean)getData(Field.RESOURCE_WRITABLE, Boolean.TRUE);
    }
    
    /**
     * returns the readable property.
     * 
     * @return <code>true</code> if marked as readable
     */
    public boolean isReadable() {
        return (Boolean)getData(Field.RESOURCE_READABLE, Boolean.TRUE);
    }
    
    /**
     * sets the string key.
     * 
     * @param key the key to set
     */
    public void setStringKey(String key) {
        setData(Field.RESOURCE_GROUPTYPEID, key);
    }
    
    /**
     * returns the string key.
     * 
     * @return the string key
     */
    public String getStringKey() {
        return (String)getData(Field.RESOURCE_GROUPTYPEID, null);
    }
    
    /**
     * sets the data list for this data.
     * 
     * @param fields the data list to set
     */
    public void setDataFields(ArrayList<DataField> fields) {
        // Null becomes an empty list, so data is never null. A non-null list is kept as given, not
        // copied.
        if (fields == null) {
            data = new ArrayList<DataField>();
        } else {
            data = fields;
        }
    }

    /**
     * returns the data list.
     * 
     * @return the data list
     */
    public ArrayList<DataField> getDataFields() {
        // Returns the live list, so changes to it change this object.
        return data;
    }

    /**
     * returns a specified data field.
     * 
     * @param field specified field
     * @param defaultValue value to use if no data exists
     * @return data field or <code>defaultValue</code>
     */
    public Object getData(Field field, Object defaultValue) {
        // Only the first entry for a field counts. If its value is null the default is returned,
        // and later entries for the same field are not read.
        for (DataField entry : data) {
            if (entry.getField() == field) {
                Object result = entry.getValue(field.getClassType());
                if (result != null) {
                    return result;
                }
                break;
            }
        }
        return defaultValue;
    }
    
    /**
     * edit a data field in the list.
     * 
     * @param field the field to edit
     * @param value the value to set
     */
    private void setData(Field field, Object value) {
        // Replaces the first matching entry and appends the new one, so the field moves to the end
        // of the list.
        DataField first = null;
        for (DataField entry : data) {
            if (entry.getField() == field) {
                first = entry;
                break;
            }
        }
        if (first != null) {
            data.remove(first);
        }
        data.add(new DataField(field, value));
    }
    
    /**
     * sort the children in a tree.
     * 
     * @param writeable force the writable property
     * @param loginDisplayedName displayName of the loggedin User
     */
    public abstract void updateTreeData(Boolean writeable, String loginDisplayedName);
    
    @Override
    public String toString() {
        return "Data: type=" + groupType + ", id=" + getId() + ", name=" + getDisplayName();
    }
}
