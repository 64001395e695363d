package com.inet.helpdesk.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.inet.helpdesk.android.data.ServerSettings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Handles the access to Shared preferences.
 *
 */
public class PreferencesManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String PREF_NAME_SERVICE = "HDMOBILESERVICE";

    public static final String PREF_NAME = "HDMOBILE";

    public static final String PREF_SERVERSETTINGS = "serversettings";

    public static final String PREF_DBAUTH = "general.dbauth";

    /**
     * Keys made with the no-argument constructor use the constant name as preference name and are
     * cachable. Non-cachable keys are skipped by flushPrefs and rejected by put.
     */
    public enum KEY {
        LOCALE, GROUP_ALL, GROUP_ALL_DISPATCHER, GROUP_KEY, GROUP_KEY_DISPATCHER, GROUP_TREE_MODE, GROUPTREE_VERSION_OPENINQUIRIES, GROUPTREE_VERSION_MYRESSOURCES, GROUPTREE_VERSION_ALLRESSOURCES, SERVER_URI,
        TICKETS_LISTSORT_FIELD("tickets.listsortfield", true), TICKETS_LISTSORT_DIRECTION("tickets.listsortdirection", true), CURRENT_USER_DISPLAYNAME, LAST_USED_SERVER,
        OPEN_NODES, OPEN_NODES_DISPATCHER, BASEURL,
        SERVER_VERSION,
        RESOURCES_FIRST_GROUPTYPE("resources.firstGroupType", false), RESOURCES_SECOND_GROUPTYPE("resources.secondGroupType", false), TICKETS_SHOW_SYSTEMSTEPS("tickets.showsystemsteps", false), ATTACHMENTS_SCALE( "attachments.scale", false );

        private String name;

        private boolean cachable;

        private KEY() {
            cachable = true;
            name = name();
        }

        private KEY( String name, boolean cachable ) {
            this.name = name;
            this.cachable = cachable;
        }

        public boolean isCachable() {
            return cachable;
        }

        /**
         * @return The name of the preference to store in Android SharedPreferences.
         */
        public String getName() {
            return name;
        }
    }

    public static interface PrefsListener {

        void prefsChanged( PreferencesManager prefsManager, KEY key );
    }

    private final Context context;

    private boolean clientPrefs;

    private SharedPreferences sharedPreferences;

    /**
     * Lazily loaded string copy of all preferences. A null value marks a key for removal on the
     * next flush.
     */
    private HashMap<String, String> cachedProperties;

    private HashSet<PrefsListener> listeners = new HashSet<PreferencesManager.PrefsListener>();

    public PreferencesManager( Context context, boolean clientPrefs ) {
        this.context = context;
        this.clientPrefs = clientPrefs;
    }

    private synchronized SharedPreferences getPreferences() {
        if( sharedPreferences == null ) {
            // The file name depends on clientPrefs, so client and service instances read separate
            // preference files.
            sharedPreferences = context.getSharedPreferences( clientPrefs ? PREF_NAME : PREF_NAME_SERVICE, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | 4 );

        }
        return sharedPreferences;
    }

    private synchronized HashMap<String, String> getProperties() {
        if( cachedProperties == null ) {
            SharedPreferences prefs = getPreferences();
            cachedProperties = new HashMap<String, String>();
            for( Map.Entry<String, ?> entry : prefs.getAll().entrySet() ) {
                Object value = entry.getValue();
                // Every stored type is kept as its toString form, so booleans and numbers are read
                // back as strings.
                cachedProperties.put( entry.getKey(), value == null ? null : value.toString() );
            }
        }
        return cachedProperties;
    }

    public void saveServerSettings( ServerSettings serverSettings ) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        // Written straight to the preferences, bypassing the cache; commit writes synchronously.
        edit.putString( PREF_SERVERSETTINGS, serverSettings.toString() );
        edit.commit();
    }

    public ServerSettings readServerSettings() {
        SharedPreferences prefs = getPreferences();
        return ServerSettings.valueOf( prefs.getString( PREF_SERVERSETTINGS, null ) );
    }

    /***
     * Resets the internal cache!
     */
    public synchronized void reset() {
        // The next get reloads from SharedPreferences; values put since the last flushPrefs are
        // lost.
        cachedProperties = null;
    }

    /**
     * Write the internal cache to {@link SharedPreferences}.
     */
    public synchronized void flushPrefs() {
        HashMap<String, String> hashMap = cachedProperties;
        // Nothing loaded means nothing to write.
        if( hashMap == null ) {
            return;
        }
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        for( final KEY key : KEY.values() ) {
            if( key.isCachable() ) {
                String cachedValue = hashMap.get( key.getName() );
                String prefsValue = prefs.getString( key.getName(), null );
                // Only cachable keys whose cached value differs from the stored one are written; a
                // null cached value removes the key.
                if( prefsValue != null ? !prefsValue.equals( cachedValue ) : cachedValue != null ) {
                    if( cachedValue == null ) {
                        edit.remove( key.getName() );
                    } else {
                        edit.putString( key.getName(), cachedValue );
                    }
                }
            }
        }
        edit.commit();
    }


    public void addListener( PrefsListener prefsListener ) {
        listeners.add( prefsListener );
    }

    public void removeListener( PrefsListener prefsListener ) {
        listeners.remove( prefsListener );
    }

    private void notifyListeners( KEY key ) {
        // Listeners must not add or remove themselves inside prefsChanged, since the HashSet is
        // iterated directly. Call order is unspecified.
        for( PrefsListener prefsListener : listeners ) {
            prefsListener.prefsChanged( this, key );
        }
    }

    public void registerListener() {
        getPreferences().registerOnSharedPreferenceChangeListener( this );
    }

    public void unregisterListener() {
        getPreferences().unregisterOnSharedPreferenceChangeListener( this );
    }

    /**
     * Get the value stored in the preference cache.
     * 
     * @param key
     *            the key
     * @param defaultValue
     *            the default value if no preference with this key exists
     * @return the properties value, or if not available, the default value
     */
    public String get( KEY key, String defaultValue ) {
        // A key stored as null (after remove) also yields the default value.
        String val = getProperties().get( key.getName() );
        if( val == null ) {
            return defaultValue;
        }
        return val;
    }

    /**
     * Put a value in the preference cache. If cache is disabled for this key, use this method at your own risk! You
     * never should store data from direct cache access, since they can be flushed at any time, and will be lost!
     * 
     * @param key
     *            the key
     * @param value
     *            the value
     */
    public void put( KEY key, String value ) {
        // Rejected because flushPrefs never writes non-cachable keys, so the value would only live
        // in the cache.
        if( !key.isCachable() ) {
            throw new IllegalArgumentException( "You tried to save a preference key that is not defined as cachable: " + key.getName() );
        }
        getProperties().put( key.getName(), value );
        notifyListeners( key );
    }

    /**
     * Remove a value in the preference cache. If cache is disabled for this key, use this method at your own risk! You
     * never should store data from direct cache access, since they can be flushed at any time, and will be lost!
     * 
     * @param key
     *            the key
     */
    public void remove( KEY key ) {
        // Null instead of removing the entry, so flushPrefs sees the null and deletes the stored
        // key. There is no cachable check here.
        getProperties().put( key.getName(), null );
        notifyListeners( key );
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
        // Keeps an already loaded cache in sync with writes made elsewhere, including flushPrefs
        // itself while registered. Names not matching any KEY are cached but notify no one.
        HashMap<String, String> hashMap = cachedProperties;
        if( hashMap != null ) {
            Object obj = sharedPreferences.getAll().get( key );
            hashMap.put( key, obj == null ? null : obj.toString() );
        }
        KEY k = null;
        for( KEY keyEntry : KEY.values() ) {
            if( keyEntry.getName().equals( key ) ) {
                k = keyEntry;
                break;
            }
        }
        if( k != null ) {
            notifyListeners( k );
        }
    }

}
