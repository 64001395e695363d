/*
 * Identifies a group selection by two ID and type pairs and stores it in preferences as a JSON
 * string. fromPreferences and toPreferences pick the preference key from the group tree mode, so
 * the dispatcher view and the normal view each keep their own selection. toString builds the JSON
 * once through RPCUtils and caches it. fromString parses the JSON back and turns a missing string
 * into an empty key. equals and hashCode compare all four values, so keys behave correctly in hash
 * collections.
 */
package com.inet.helpdesk.android.content;

import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.preferences.PreferencesManager;
import com.inet.helpdesk.android.preferences.PreferencesManager.KEY;
import com.inet.helpdesk.shared.rpc.RPCUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GroupKey implements Serializable
{
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Holds the four value fields in a fixed order for getDeclaredFields. If a lookup throws, the
     * error is only logged and the array keeps just the fields found before it.
     */
    private static Field[] fieldArray;
    
    static
    {
        List<Field> fields = new ArrayList<Field>();
        try
        {
            fields.add( GroupKey.class.getDeclaredField( "firstID" ) );
            fields.add( GroupKey.class.getDeclaredField( "firstType" ) );
            fields.add( GroupKey.class.getDeclaredField( "secondID" ) );
            fields.add( GroupKey.class.getDeclaredField( "secondType" ) );
        }
        catch( NoSuchFieldException e )
        {
            HDLog.i( e.getMessage(), e );
        }
        catch( SecurityException e )
        {
            HDLog.i( e.getMessage(), e );
        }
        fieldArray = fields.toArray( new Field[fields.size()] );
    }
    
    /**
     * -1 marks an unset type, as in the empty key made by the private constructor.
     */
    private int firstType = -1;
    
    private int secondType = -1;
    
    private String firstID;
    
    private String secondID;
    
    /**
     * Caches the JSON built by toString, and transient keeps it out of Java serialization. The
     * fields have no setters, so the cached text stays in step with them once built.
     */
    private transient String json;
    
    private GroupKey()
    {
        // empty group
    }
    
    public GroupKey( String firstID, int firstType, String secondID, int secondType )
    {
        this.firstID = firstID;
        this.firstType = firstType;
        this.secondID = secondID;
        this.secondType = secondType;
    }
    
    public String getFirstID()
    {
        return firstID;
    }
    
    public int getFirstType()
    {
        return firstType;
    }
    
    public String getSecondID()
    {
        return secondID;
    }
    
    public int getSecondType()
    {
        return secondType;
    }
    
    public static GroupKey fromString( String json )
    {
        if( json == null )
        {
            // A missing stored value gives an empty key, with both types -1 and both IDs null,
            // rather than null.
            return new GroupKey();
        }
        return (GroupKey)RPCUtils.fromJson( json, GroupKey.class );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof GroupKey ) )
        {
            return false;
        }
        GroupKey objKey = (GroupKey)obj;
        if( firstType != objKey.firstType || secondType != objKey.secondType )
        {
            return false;
        }
        // A null ID equals only another null ID.
        if( firstID == null ? objKey.firstID != null : !firstID.equals( objKey.firstID ) )
        {
            return false;
        }
        if( secondID == null ? objKey.secondID != null : !secondID.equals( objKey.secondID ) )
        {
            return false;
        }
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // This uses the same fields as equals, in the same order. For the empty key the steps are
        // -1, then 31*-1-1 = -32, then -992, then -30752.
        int result = firstType;
        result = 31 * result + secondType;
        result = 31 * result + ( firstID == null ? 0 : firstID.hashCode() );
        result = 31 * result + ( secondID == null ? 0 : secondID.hashCode() );
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        if( json == null )
        {
            json = RPCUtils.toJson( this );
        }
        return json;
    }
    
    public static GroupKey fromPreferences( PreferencesManager prefs )
    {
        // The key name depends on the current mode, so reading after a mode switch returns the
        // other view's selection, or an empty key if none was stored.
        return fromString( prefs.get( isDispatcherView( prefs ) ? KEY.GROUP_KEY_DISPATCHER : KEY.GROUP_KEY, null ) );
    }
    
    public void toPreferences( PreferencesManager prefs )
    {
        prefs.put( isDispatcherView( prefs ) ? KEY.GROUP_KEY_DISPATCHER : KEY.GROUP_KEY, toString() );
    }
    
    /**
     * @return the declared fields
     */
    public static Field[] getDeclaredFields()
    {
        return fieldArray;
    }
    
    /**
     * Check whether the dispatcher view is active.
     * 
     * @param prefs the preferences 
     * @return <code>true</code> if we are in dispatcherview
     */
    public static boolean isDispatcherView( PreferencesManager prefs )
    {
        // A missing mode counts as not being the dispatcher view.
        return isDispatcherView( prefs.get( KEY.GROUP_TREE_MODE, null ) );
    }
    
    /**
     * Check whether the given mode is the dispatcher view.
     * 
     * @param mode the mode to check
     * @return <code>true</code> if we are in dispatcherview
     */
    public static boolean isDispatcherView( String mode )
    {
        return "openInquiries".equals( mode );
    }
    
}
