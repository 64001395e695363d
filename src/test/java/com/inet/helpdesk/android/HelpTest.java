/*
 * Opens the help from the group tree and checks which page the ViewPager shows by its title. It
 * then switches pages through the action bar list, a link handed to the WebView client and the
 * licence menu entry. A second test reads the version out of the about dialog and out of the info
 * screen's dialog, clicks the tagged view and checks the started intent. Helpers read the current
 * fragment and page title, the first href of a help asset, the latest dialog's texts and the first
 * view tagged with a string.
 */
package com.inet.helpdesk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.inet.helpdesk.android.help.Help;
import com.inet.helpdesk.android.help.Info;
import com.inet.helpdesk.android.preferences.Settings;
import com.inet.helpdesk.android.resourceticketscreen.ResourceTicketList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.AppHost;

/**
 * The help opens at the calling screen's topic; the action bar list, a link between pages and the licence entry
 * switch pages. The about dialog and the info screen show the version, and the info screen's link opens.
 */
public class HelpTest extends AppTestBase {

    @Test
    public void helpOpensAtTheScreensTopicAndSwitchesPages() throws IOException {
        ResourceTicketList tree = login( "demo", "demo" );
        shadowOf( tree ).clickMenuItem( R.id.menu_help );
        Activity help = waitFor( () -> AppHost.top() instanceof Help );
        // Opened from the group tree, the help starts at the page titled "Ressourcen".
        assertEquals( "Ressourcen", page( help ) );

        // Index 2 of the navigation list is the page titled "Ticketdetails".
        help.getActionBar().setSelectedNavigationItem( 2 );
        waitFor( () -> "Ticketdetails".equals( page( help ) ) );
        assertEquals( "Ticketdetails", page( help ) );

        WebView web = (WebView)current( help ).getView();
        String loaded = shadowOf( web ).getLastLoadedUrl();
        // The link is resolved against the loaded URL's folder, the part up to and including the
        // last slash. A true result means the client handled the link itself, and the next line
        // checks it switched to "Ressourcen".
        assertTrue( shadowOf( web ).getWebViewClient().shouldOverrideUrlLoading( web, loaded.substring( 0, loaded.lastIndexOf( '/' ) + 1 ) + link( help, loaded ) ) );
        assertEquals( "Ressourcen", page( AppHost.top() ) );

        // The licence menu entry switches the help to the page titled "Lizenzvereinbarung".
        shadowOf( help ).clickMenuItem( R.id.menu_license );
        assertEquals( "Lizenzvereinbarung", page( AppHost.top() ) );
    }

    @Test
    public void aboutAndInfoShowTheVersion() {
        ResourceTicketList tree = login( "demo", "demo" );
        // The expected text is the info_version resource formatted with the version, so any
        // wording around the version comes from the resource itself.
        String version = context().getString( R.string.info_version, "3.7.1 (22.08.2023)" );
        shadowOf( tree ).clickMenuItem( R.id.menu_help );
        Activity help = waitFor( () -> AppHost.top() instanceof Help );
        shadowOf( help ).clickMenuItem( R.id.menu_about );
        AppHost.top();
        assertTrue( dialogTexts().contains( version ) );
        ( (AlertDialog)ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        // Back leaves the help, and the next wait expects the tree on top again.
        help.onBackPressed();

        shadowOf( waitFor( () -> AppHost.top() == tree ) ).clickMenuItem( R.id.menu_settings );
        Settings settings = (Settings)waitFor( () -> AppHost.top() instanceof Settings );
        // The about preference opens the Info activity, which shows the same version text in a
        // dialog.
        SettingsTest.clickPreference( settings, context().getString( R.string.about ) );
        Activity info = waitFor( () -> AppHost.top() instanceof Info );
        assertTrue( dialogTexts().contains( version ) );

        // The view with a string tag is the link; clicking it must start a view intent for result
        // from the info screen.
        tagged( ShadowDialog.getLatestDialog().getWindow().getDecorView() ).performClick();
        Intent mail = shadowOf( info ).getNextStartedActivityForResult().intent;
        assertEquals( Intent.ACTION_VIEW, mail.getAction() );
        assertTrue( mail.getDataString().contains( "3.7.1" ) );

        ( (AlertDialog)ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        // Confirming the info dialog leaves settings on top again.
        assertEquals( settings, waitFor( () -> AppHost.top() == settings ) );
    }

    private static Fragment current( Activity help ) {
        ViewPager pager = help.findViewById( R.id.pager );
        // instantiateItem at the current position gives the fragment of the shown page, whose view
        // is that page's WebView.
        return (Fragment)pager.getAdapter().instantiateItem( pager, pager.getCurrentItem() );
    }

    private static String page( Activity help ) {
        ViewPager pager = help.findViewById( R.id.pager );
        return String.valueOf( pager.getAdapter().getPageTitle( pager.getCurrentItem() ) );
    }

    /**
     * The first link of the loaded page, as written in it.
     */
    private static String link( Activity help, String loaded ) throws IOException {
        try( InputStream in = help.getAssets().open( loaded.substring( "file:///android_asset/".length() ) ) ) {
            // The \A delimiter makes next() return the whole file as one token, and the pattern
            // captures the first double-quoted href value.
            Matcher matcher = Pattern.compile( "href=\"([^\"]+)\"" ).matcher( new Scanner( in, "UTF-8" ).useDelimiter( "\\A" ).next() );
            assertTrue( matcher.find() );
            return matcher.group( 1 );
        }
    }

    private static String dialogTexts() {
        return allTexts( ShadowDialog.getLatestDialog().getWindow().getDecorView() );
    }

    /**
     * The first view with a link in its tag.
     */
    private static View tagged( View view ) {
        // Searches depth first and returns the first view in tree order whose tag is a String, or
        // null if there is none.
        if( view.getTag() instanceof String ) {
            return view;
        }
        for( int i = 0; view instanceof ViewGroup && i < ( (ViewGroup)view ).getChildCount(); i++ ) {
            View found = tagged( ( (ViewGroup)view ).getChildAt( i ) );
            if( found != null ) {
                return found;
            }
        }
        return null;
    }
}
