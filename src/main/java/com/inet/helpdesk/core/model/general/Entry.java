package com.inet.helpdesk.core.model.general;

import com.inet.helpdesk.shared.model.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * This class represents entries (VOs and other)
 *
 */
public class Entry extends AbstractData {
    
    private static final long serialVersionUID = 1L;

    private ArrayList<Entry> children = new ArrayList<Entry>();
    
    /**
     * constructor.
     */
    public Entry() {
        super();
    }
    
    /**
     * constructor.
     * 
     * @param type the type of this entry
     * @param id the id of this entry
     * @param key the string key of this entry
     * @param name the display name of this entry
     */
    public Entry(int type, int id, String key, String name) {
        super(type, id, name);
        setStringKey(key);
    }
    
    /**
     * constructor.
     * 
     * @param type the type of this entry
     * @param id the id of this entry
     * @param name the display name of this entry
     */
    public Entry(int type, int id, String name) {
        this(type, id, null, name);
    }

    /**
     * add a child.
     * 
     * @param child the child to add
     */
    public void addChild(Entry child) {
        // Null children are ignored.
        if (child != null) {
            children.add(child);
        }
    }
    
    /**
     * returns the children list.
     * 
     * @return the children list
     */
    public ArrayList<Entry> getChildren() {
        // Returns the live list.
        return children;
    }
    
    @Override
    public void updateTreeData(Boolean writeable, String loginDisplayedName) {
        // The rule is picked from lhs's type only, so siblings are expected to share one type.
        Collections.sort(children, new Comparator<Entry>() {
            public int compare(Entry lhs, Entry rhs) {
                // ITIL entries without the master-type flag sort before those with it. Equal ids
                // compare as equal, and everything else falls back to the name.
                if (lhs.getTypeId() == TYPE_ITIL) {
                    Boolean booleanL = (Boolean)rhs.getData(Field.RESOURCE_ITILMASTERTYPE, Boolean.FALSE);
                    Boolean booleanR = (Boolean)lhs.getData(Field.RESOURCE_ITILMASTERTYPE, Boolean.FALSE);
                    if (booleanL.booleanValue() != booleanR.booleanValue()) {
                        if(booleanL.booleanValue()){
                            return -1;
                        }
                        return 1;
                    }
                    if (lhs.getId() == rhs.getId()) {
                        return 0;
                    }
                } else if (lhs.getTypeId() == TYPE_PRIORITAET) {
                    // Priorities sort by descending id. The subtraction relies on the id
                    // difference fitting in an int.
                    return rhs.getId() - lhs.getId();
                }
                String lDisplayName = lhs.getDisplayName() == null ? "" : lhs.getDisplayName();
                String rDisplayName = rhs.getDisplayName() == null ? "" : rhs.getDisplayName();
                if (lhs.getTypeId() == TYPE_LAST_EDITOR){
                    // the logged-in user's entry comes first
                    if(lDisplayName.equals(loginDisplayedName)){
                        return -1;
                    }
                    if(rDisplayName.equals(loginDisplayedName)){
                        return 1;
                    }
                }
                // Otherwise entries sort by name, ignoring case.
                return lDisplayName.compareToIgnoreCase(rDisplayName);
            }
        });
        
        // An explicit false from the parent is copied only when this entry has no flag of its own.
        // Otherwise this entry's own flag, possibly null, is passed down. For example, parent
        // false with own flag unset stores false, while parent false with own flag true passes
        // true.
        Boolean writeableEntry = (Boolean)getData(Field.RESOURCE_WRITABLE, null);
        if (writeable != null && writeableEntry == null && !writeable.booleanValue()) {
            setWriteable(false);
        } else {
            writeable = writeableEntry;
        }
        if (children.size() > 0) {
            if (writeable != null) {
                for (Entry childEntry : children) {
                    childEntry.updateTreeData(writeable, loginDisplayedName);
                }
            } else {
                // if no child is writeable, this entry is not writeable either
                boolean hasAtLeastOneWriteableChild = false; 
                for (Entry childEntry : children) {
                    childEntry.updateTreeData(writeable, loginDisplayedName);
                    // Each child is updated before its flag is read, so a child just set to
                    // non-writable counts as non-writable.
                    hasAtLeastOneWriteableChild = hasAtLeastOneWriteableChild | childEntry.isWriteable();
                }
                if (!hasAtLeastOneWriteableChild) {
                    setWriteable(false);
                }
            }
        }
    }
    
    /**
     * returns a child specified by the child's id.
     * 
     * @param id the id of the child
     * @return the child, or <code>null</code> if no child with this <code>id</code> is present
     */
    public Entry getChildByID(int id) {
        // Returns the first child with this id.
        for (Entry child : children) {
            if (child.getId() == id) {
                return child;
            }
        }
        return null;
    }
    
    @Override
    public String toString() {
        return "Entry: type=" + getTypeId() + ", id=" + getId() + ", name=" + getDisplayName();
    }
}
