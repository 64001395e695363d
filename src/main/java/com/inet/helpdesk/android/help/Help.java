/*
 * Builds a help viewer from the HTML files under the app's help assets. On create it picks the
 * asset folder for the device language, falling back to "de" when that folder is missing, empty or
 * cannot be listed. It reads each HTML file up to its title tag and fills two parallel lists: the
 * asset URI as key and the title as display name. Those lists feed the pager (one page per file)
 * and the topic navigation. Page changes keep the spinner or action bar selection in step, and
 * switchPage and onHelpTopicChanged move the pager from links, the spinner and the license menu
 * item.
 */
package com.inet.helpdesk.android.help;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.general.ListSelectionAdapter;
import com.inet.helpdesk.android.logging.HDLog;
import com.inet.helpdesk.android.service.HDRPCService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the help pages from the assets
 */
public class Help extends Info
{
    /**
     * the data id for help dialog pages
     */
    public static final String DATA_TOPIC = "DATA_TOPIC";

    private Spinner topicsSpinner;

    private ListSelectionAdapter helpAdapter;

    private ViewPager pager;

    private TopicsPagerAdapter topicsPagerAdapter;

    /**
     * Keys and display names are parallel: index i of both lists describes the same help file. A
     * file with no title tag adds a null name.
     */
    private ArrayList<String> navigationKeys = new ArrayList<String>();

    private ArrayList<String> navigationDisplayNames = new ArrayList<String>();

    /**
     * Non-greedy and case-insensitive, so "<TITLE> Tickets </TITLE>" yields "Tickets" once
     * trimmed.
     */
    private Pattern pattern = Pattern.compile( "<title>(.*?)</title>", Pattern.CASE_INSENSITIVE );

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // fall back to german if the locale is not found
        String locale = "de";
        super.onCreate( savedInstanceState );
        setContentView( R.layout.view_help );
        enableHomeBackButton( true );

        if ( navigationKeys.size() == 0 )
        {
            String language = getResources().getConfiguration().locale.getLanguage().toLowerCase(
                                                                                                HDRPCService.getDefaultLocale() );
            try
            {
                // The locale only switches when the language folder lists at least one entry. An
                // IOException here leaves the "de" fallback in place.
                String[] help = getAssets().list( "help/" + language );
                if ( help != null && help.length != 0 )
                {
                    locale = language;
                }
            }
            catch ( IOException e )
            {
                HDLog.i( e.getMessage(), e );
            }
            try
            {
                String pathToHelp = "help/" + locale;
                String[] files = getAssets().list( pathToHelp );
                for ( String fileName : files )
                {
                    // The extension check ignores case, so ".HTML" files are taken too. Any other
                    // asset in the folder gets no page.
                    if ( fileName.toLowerCase( HDRPCService.getDefaultLocale() ).endsWith( ".html" ) )
                    {
                        // load the html files to get title tag information
                        String name = null;
                        InputStream titleStream = getAssets().open( pathToHelp + "/" + fileName, 2 );
                        BufferedReader titleReader = new BufferedReader( new InputStreamReader( titleStream ) );
                        StringBuilder textLine = new StringBuilder();
                        String readLine;
                        while ( ( readLine = titleReader.readLine() ) != null )
                        {
                            // Lines are joined with a space and the whole buffer is matched again
                            // each time, so a title split over lines still matches:
                            // "<title>Ticket" then "List</title>" gives "Ticket List".
                            if ( textLine.length() > 0 )
                            {
                                textLine.append( ' ' );
                            }
                            textLine.append( readLine );
                            Matcher matcher = pattern.matcher( textLine );
                            if ( matcher.find() )
                            {
                                name = matcher.group( 1 ).trim();
                                // Reading stops at the first match. A file without a title is read
                                // to its end and keeps a null name.
                                break;
                            }
                        }
                        titleReader.close();
                        Uri uri = Uri.parse( "file:///android_asset" + "/" + pathToHelp + "/" + fileName );
                        navigationKeys.add( uri.toString() );
                        navigationDisplayNames.add( name );
                    }
                }
            }
            catch ( IOException e )
            {
                HDLog.i( e.getMessage(), e );
            }
        }
        createHelpNavigation( navigationKeys, navigationDisplayNames );

        // recreate handover for options AND spinner button
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
        {
            topicsSpinner = (Spinner)findViewById( R.id.topics );

            // set the array adapter
            helpAdapter = getHelpAdapter();
            topicsSpinner.setAdapter( helpAdapter );

            // add a selection listener to go to the activity class
            topicsSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
            {

                public void onItemSelected( AdapterView<?> adapter, View view, int pos, long id )
                {
                    // Selecting a spinner entry moves the pager to the same index.
                    onHelpTopicChanged( pos );
                }

                public void onNothingSelected( AdapterView<?> adapter )
                {
                }

            } );

        }
        else
        {
            // On newer versions the spinner is hidden and helpAdapter stays null, so
            // onPageSelected drives the action bar navigation instead.
            findViewById( R.id.topics ).setVisibility( View.GONE );
        }

        topicsPagerAdapter = new TopicsPagerAdapter( getSupportFragmentManager(), navigationKeys,
                                                     navigationDisplayNames );
        pager = (ViewPager)findViewById( R.id.pager );
        pager.setAdapter( topicsPagerAdapter );
        pager.setOnPageChangeListener( new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageScrollStateChanged( int state )
            {
            }

            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
            {
            }

            @Override
            public void onPageSelected( int pos )
            {
                // helpAdapter is set only in the spinner branch above, so it tells which
                // navigation is active.
                if ( helpAdapter != null )
                {
                    // The selected key is stored in the adapter before the spinner moves, so the
                    // spinner's views show the current page as checked.
                    helpAdapter.setSelectedItemKey( navigationKeys.get( pos ) );
                    topicsSpinner.setSelection( pos );
                }
                else
                {
                    getActionBar().setSelectedNavigationItem( pos );
                }
            }
        } );

        String selectedKey = getIntent().getStringExtra( DATA_TOPIC );
        if ( selectedKey != null )
        {
            // The first key containing "_" + topic + "." wins: topic "index" matches a file named
            // like "hd_index.html". With no match, the pager stays on page 0. Passing false jumps
            // to the page without animation.
            int pos = 0;
            for ( String key : navigationKeys )
            {
                if ( key.contains( "_" + selectedKey + "." ) )
                {
                    pager.setCurrentItem( pos, false );
                    break;
                }
                pos++;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHelpTopicChanged( int pos )
    {
        super.onHelpTopicChanged( pos );
        // Scrolls with animation; the pager's onPageSelected then syncs the spinner or action bar.
        pager.setCurrentItem( pos, true );
    }

    /**
     * Switch to the key page if it exists
     * 
     * @param key the uri of the page
     */
    public void switchPage( String key )
    {
        // Needs an exact match with a stored key. Unknown URLs are ignored.
        int pos = navigationKeys.indexOf( key );
        if ( pos >= 0 )
        {
            onHelpTopicChanged( pos );
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // inflates the menu and adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.about, menu );
        // Both menu resources are inflated into the same menu, giving the about and license items.
        getMenuInflater().inflate( R.menu.license, menu );

        return super.onCreateOptionsMenu( menu );
    }

    /**
     * {@inheritDoc}
     */
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // handle item selection
        switch ( item.getItemId() )
        {
            case R.id.menu_about:
                // false lets the user dismiss the about dialog.
                showInfoDialog( false );
                return true;
            case R.id.menu_license:
                // The license page is found by the "_license_agreement." part of its file name. If
                // no file has it, nothing moves, but the item still counts as handled.
                for ( String key : navigationKeys )
                {
                    if ( key.contains( "_license_agreement." ) )
                    {
                        switchPage( key );
                        break;
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected( item );
    }
}
