/*
 * Builds the general settings screen from several XML preference resources, stored in the shared
 * preferences named PREF_NAME. The group tree and attachment sections are added only when the
 * server features report support for them. While the screen is resumed, each preference change
 * first adjusts the second group type list so it cannot repeat the first group type, then
 * refreshes the summaries of both group type lists.
 */
package com.inet.helpdesk.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.data.HDFeatures;
import com.inet.helpdesk.android.general.HDDataActivity;

import java.util.ArrayList;

/**
 * The preferences for storing HDMobile general settings.
 *
 */
public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void attachBaseContext( Context newBase ) {
        super.attachBaseContext( HDDataActivity.updateLocale( newBase ) );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setTitle( getString( R.string.settings ) );
        // Must run before any addPreferencesFromResource call, so the inflated preferences read
        // and write the same store that a PreferencesManager with clientPrefs set to true opens.
        getPreferenceManager().setSharedPreferencesName( PreferencesManager.PREF_NAME );
        PreferencesManager prefs = new PreferencesManager( getApplicationContext(), true );
        // The feature checks below read their data through this separate PreferencesManager, which
        // is built on the application context.
        HDFeatures features = new HDFeatures( prefs );
        addPreferencesFromResource( R.xml.hdmobile_account_preferences );
        if( features.hasFlexibleGroupTree() ) {
            addPreferencesFromResource( R.xml.hdmobile_grouptree_preferences );
            // Filters the second group type list once at creation, before any change arrives; it
            // runs only after the group tree XML is added, because it looks up preferences defined
            // there.
            updateDependencies( PreferencesManager.KEY.RESOURCES_FIRST_GROUPTYPE.getName() );
        }
        addPreferencesFromResource( R.xml.hdmobile_ticketdetails_preferences );
        if( features.hasAttachments() ) {
            addPreferencesFromResource( R.xml.hdmobile_attachment_preferences );
        }
        addPreferencesFromResource( R.xml.hdmobile_about_preferences );
        // Kept as the shown version when the package lookup throws NameNotFoundException.
        String version = "(unknown)";
        try {
            version = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
        } catch( PackageManager.NameNotFoundException e ) {
            // ignore
        }
        findPreference( "info.version" ).setSummary( getString( R.string.info_version, version ) );
        // Only when the os.name system property equals "qnx", ignoring case, the data URI of the
        // app store preference's intent is replaced.
        if( "qnx".equalsIgnoreCase( System.getProperty( "os.name" ) ) ) {
            // running on Playbook: set intent data to Store

            findPreference( "info.appstore" ).getIntent().setData( Uri.parse( "http://appworld.blackberry.com/webstore/content/59950069/" ) );

        }

    }

    @Override
    protected void onResume() {
        // Registering here and unregistering in onPause limits change handling to the time the
        // screen is visible; passing null to updateSummaries refreshes both summaries.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener( this );
        updateSummaries( null );
        super.onResume();
    }

    @Override
    protected void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener( this );
        super.onPause();
    }

    /**
     * A null key matches every branch and refreshes every summary; any other key refreshes only
     * the matching group type summary.
     */
    private void updateSummaries( String key ) {
        if( key == null || PreferencesManager.KEY.RESOURCES_FIRST_GROUPTYPE.getName().equals( key ) ) {
            updateListPreferenceSummary( PreferencesManager.KEY.RESOURCES_FIRST_GROUPTYPE.getName(), R.string.prefs_resources_firstGroupType_summary );
        }
        if( key == null || PreferencesManager.KEY.RESOURCES_SECOND_GROUPTYPE.getName().equals( key ) ) {
            updateListPreferenceSummary( PreferencesManager.KEY.RESOURCES_SECOND_GROUPTYPE.getName(), R.string.prefs_resources_secondGroupType_summary );
        }
    }

    @SuppressWarnings ( "deprecation" )
    private void updateListPreferenceSummary( String key, int messageResourceID ) {
        Preference pref1 = findPreference( key );
        // findPreference returns null when the group tree section was not added, and the
        // instanceof check then skips the update.
        if( pref1 instanceof ListPreference ) {
            ListPreference listPref1 = (android.preference.ListPreference)pref1;
            // The summary is a format string filled with the label of the currently selected
            // entry, not its stored value.
            pref1.setSummary( getString( messageResourceID, listPref1.getEntry() ) );
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default close animation with the hold and slide-down animations.
        overridePendingTransition( R.anim.hold, R.anim.exit_slidedown );
    }

    @SuppressWarnings ( "deprecation" )
    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
        // Dependencies are updated before summaries, so a summary is built after any list change
        // made for the same key.
        updateDependencies( key );
        updateSummaries( key );
    }

    /**
     * Updates the dependent drop-down lists according to user choice in the
     * preference screen. For the moment only the first group type has influence
     * on the second group.
     * 
     * @param key
     *            the key of the changed preference
     */
    @SuppressWarnings ( "deprecation" )
    private void updateDependencies( String key ) {
        // Only a change of the first group type has any effect; every other key falls through.
        if( PreferencesManager.KEY.RESOURCES_FIRST_GROUPTYPE.getName().equals( key ) ) {
            Preference firstPref = findPreference( PreferencesManager.KEY.RESOURCES_FIRST_GROUPTYPE.getName() );
            // Used as the first value when the first preference is not a ListPreference or has no
            // value yet.
            String firstValue = "1";

            if( firstPref instanceof ListPreference ) {
                ListPreference listPref = (android.preference.ListPreference)firstPref;
                CharSequence firstVal = listPref.getValue();
                if( firstVal != null ) {
                    firstValue = firstVal.toString();
                }
                String[] entries = getResources().getStringArray( R.array.prefs_resources_groupType_entries );
                String[] entryValues = getResources().getStringArray( R.array.prefs_resources_groupType_entryValues );

                // Remove last entry
                String[] newEntries = new String[entries.length - 1];
                String[] newEntryValues = new String[entryValues.length - 1];
                // The first list always offers all resource entries but the last one; for example,
                // five entries leave four choices.
                System.arraycopy( entries, 0, newEntries, 0, entries.length - 1 );
                System.arraycopy( entryValues, 0, newEntryValues, 0, entryValues.length - 1 );

                listPref.setEntries( newEntries );
                listPref.setEntryValues( newEntryValues );
            }

            Preference secondPref = findPreference( PreferencesManager.KEY.RESOURCES_SECOND_GROUPTYPE.getName() );
            if( secondPref instanceof ListPreference ) {
                ListPreference listPref = (android.preference.ListPreference)secondPref;
                String[] entries = getResources().getStringArray( R.array.prefs_resources_groupType_entries );
                String[] entryValues = getResources().getStringArray( R.array.prefs_resources_groupType_entryValues );

                // The current second value is read before the entries are reset, so it can be
                // compared against the first value.
                String secondValue = listPref.getValue();

                // Restores the full arrays first, undoing the filtering from an earlier call.
                listPref.setEntries( entries );
                listPref.setEntryValues( entryValues );

                ArrayList<String> finalEntries = new ArrayList<String>();
                ArrayList<String> finalEntryVals = new ArrayList<String>();
                // exclude the entry chosen as first group type
                for( int i = 0 ; i < entryValues.length ; i++ ) {
                    // Every entry except the one equal to the first value is copied into the final
                    // lists; the matching entry is only checked against the second value.
                    if( firstValue.equals( entryValues[i] ) ) {
                        /*
                         * If the second value is equal to the first value,
                         * change it and display a hint
                         */

                        if( secondValue.equals( entryValues[i] ) ) {
                            // first is already set to the value of second
                            // set to next different one

                            // use the entry at position 4
                            secondValue = entryValues[4];
                            // When the second value equals the first, it moves to the entry at
                            // index 4, or to index 0 if index 4 also equals the first value; for
                            // example, a first value equal to entryValues[4] sends the second to
                            // entryValues[0].
                            String text = entries[4];
                            if( secondValue.equals( firstValue ) ) {
                                // if the entry at position 4 is also equal first,
                                // use the first entry
                                secondValue = entryValues[0];
                                text = entries[0];
                            }

                            // Persists the replacement value and tells the user, through a long
                            // toast, which label was chosen instead.
                            listPref.setValue( secondValue );

                            String errorMsg = getString( R.string.prefs_resources_secondGroupType_hint, text );
                            Toast toast = Toast.makeText( this, errorMsg, Toast.LENGTH_LONG );
                            toast.show();

                        }
                    } else {
                        finalEntries.add( entries[i] );
                        finalEntryVals.add( entryValues[i] );
                    }

                }

                // With n entries and a first value found among them, the second list ends up with
                // n minus 1 choices; otherwise it keeps all n.
                listPref.setEntries( finalEntries.toArray( new CharSequence[finalEntries.size()] ) );
                listPref.setEntryValues( finalEntryVals.toArray( new CharSequence[finalEntryVals.size()] ) );
            }
        }

    }
}
