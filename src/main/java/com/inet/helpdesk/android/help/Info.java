/*
 * Activity that shows app information and is the base class of Help. On create it reads the
 * installed version name, keeping "(unknown)" if the package lookup fails. It opens the about
 * dialog right away when started with the SHOWINFO action. onLinkClicked opens the clicked view's
 * tag as a URL, after first putting in the version name.
 */
package com.inet.helpdesk.android.help;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.inet.helpdesk.android.R;
import com.inet.helpdesk.android.dialogs.AboutDialog;
import com.inet.helpdesk.android.general.HDCompatibilityActivity;

public class Info extends HDCompatibilityActivity
{

    private String versionName = "(unknown)";

    /*
     * (non-Javadoc)
     * @see com.inet.helpdesk.android.general.HDCompatibilityActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        try
        {
            PackageInfo info;
            info = getPackageManager().getPackageInfo( getPackageName(), 0 );
            versionName = info.versionName;
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            // ignore
        }

        // Launching with this action opens the about dialog with infoOnly set to true.
        if ( "com.inet.helpdesk.android.SHOWINFO".equals( getIntent().getAction() ) )
        {
            showInfoDialog( true );
        }
    }

    /* (non-Javadoc)
     * @see com.inet.helpdesk.android.general.HDCompatibilityActivity#getHelpTopic()
     */
    @Override
    protected String getHelpTopic()
    {
        return "index";
    }

    /**
     * Open url from tag in view object.
     * 
     * @param view View whose tag defines the URL to open
     */
    public void onLinkClicked( View view )
    {
        Object oURL = view.getTag();
        // A view with no tag or an empty tag does nothing.
        if ( oURL != null )
        {
            String sURL = oURL.toString();
            if ( sURL.length() > 0 )
            {
                // Each "{version}" placeholder in the tag is replaced by versionName, which is
                // "(unknown)" when the lookup failed.
                if ( sURL.contains( "{version}" ) )
                    sURL = sURL.replace( "{version}", versionName );
                try
                {
                    Intent intent = new Intent( Intent.ACTION_VIEW );
                    intent.setData( Uri.parse( sURL ) );
                    startActivity( intent );
                }
                catch ( ActivityNotFoundException e )
                {
                    // This toast is shown for any URL no installed app can handle, not only mail
                    // links.
                    Toast.makeText( this, R.string.noMailApp, Toast.LENGTH_SHORT ).show();
                }
            }
        }
    }

    protected void showInfoDialog( boolean noCancel )
    {
        DialogFragment about = AboutDialog.newInstance( versionName );
        Bundle args = new Bundle();
        // AboutDialog reads the infoOnly flag: true from the SHOWINFO launch, false from the about
        // menu item.
        args.putBoolean( "infoOnly", noCancel );
        about.setArguments( args );
        about.show( getSupportFragmentManager(), "about" );
    }
}
