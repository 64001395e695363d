package com.inet.helpdesk.android.help;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter that makes one HelpContentFragment per help URI and passes the URI as its DATA_URI
 * argument. It keeps the caller's lists by reference. The page count comes from uris, and titles
 * must have an entry for each index. getItem builds a new fragment on every call.
 */
public class TopicsPagerAdapter extends FragmentStatePagerAdapter
{

    private ArrayList<String> uris;

    private ArrayList<String> titles;

    public TopicsPagerAdapter( FragmentManager fm, ArrayList<String> uris, ArrayList<String> titles )
    {
        super( fm );
        this.uris = uris;
        this.titles = titles;
    }

    @Override
    public int getCount()
    {
        return uris.size();
    }

    @Override
    public CharSequence getPageTitle( int position )
    {
        return titles.get( position );
    }

    @Override
    public Fragment getItem( int position )
    {
        Fragment helpPage = new HelpContentFragment();
        Bundle bundle = new Bundle();
        bundle.putString( HelpContentFragment.DATA_URI, uris.get( position ) );
        helpPage.setArguments( bundle );
        return helpPage;
    }

}
