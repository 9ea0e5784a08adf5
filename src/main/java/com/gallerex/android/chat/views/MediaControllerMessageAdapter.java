/*
 * Pager adapter whose pages are the fragments of a mutable list of media views. Items can be added
 * or removed, and every page is rebuilt on each data-set change.
 */
package com.gallerex.android.chat.views;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class MediaControllerMessageAdapter extends FragmentStatePagerAdapter
{
	private List<IMediaView> mediaViews;
	
	public void setMediaViews(List<IMediaView> mediaViews) 
	{
		this.mediaViews = mediaViews;
	}

    public IMediaView getMediaViewAt(int position)
    {
        return mediaViews != null ? mediaViews.get(position) : null;
    }

	public MediaControllerMessageAdapter(FragmentManager fm) 
	{
		super(fm);
	}

	@Override
	public Fragment getItem(int position) 
	{
		return mediaViews.get(position).getFragment();
	}

	@Override
	public int getCount() 
	{
		// With no list set, the pager sees zero pages.
		return mediaViews == null ? 0 : mediaViews.size();
	}
	
	/**
	 * Does not notify the pager; the caller must call notifyDataSetChanged for the removal to
	 * show.
	 */
	public void removeMessage(int index) {
	    mediaViews.remove(index);
	}
	
	@Override
	public int getItemPosition(Object object) {		
		// Forces every page to be recreated whenever the data set changes.
		return POSITION_NONE;
	}

    public void addMediaView(IMediaView mediaView)
    {
        // Adding is ignored until setMediaViews has supplied a list.
        if (mediaViews != null)
        {
            mediaViews.add(mediaView);
        }
    }
}
