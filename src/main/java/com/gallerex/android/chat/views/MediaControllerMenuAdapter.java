/*
 * Pager adapter whose pages are the fragments of a list of app media views, supplied through
 * setApps.
 */
package com.gallerex.android.chat.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.gallerex.android.chat.views.addmenu.AppMediaView;

import java.util.List;

public class MediaControllerMenuAdapter extends FragmentStatePagerAdapter
{
	private List<AppMediaView> apps;

    public void setApps(List<AppMediaView> apps)
    {
        this.apps = apps;
    }

    public AppMediaView getAppAt(int position)
    {
        return apps != null ? apps.get(position) : null;
    }

    public MediaControllerMenuAdapter(FragmentManager fm) 
	{
		super(fm);
	}

	@Override
	public Fragment getItem(int position) 
	{
		return apps.get(position).getFragment();
	}
	
	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	/**
	 * getCount and getItem need setApps to have been called with a non-null list first; only
	 * getAppAt tolerates a null list.
	 */
	@Override
	public int getCount() 
	{
		return apps.size();
	}
}
