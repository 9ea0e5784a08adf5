/*
 * Fragment pager adapter that lets one listener hear about each finished update, called after the
 * superclass has finished its own work on the container.
 */
package com.gallerex.android.view.pager;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public abstract class ExtendedFragmentPagerAdapter extends FragmentPagerAdapter {
	private IPagerAdapterUpdateListener mUpdateListener = null;
		
	public interface IPagerAdapterUpdateListener {		
		public void onFinishUpdate(ViewGroup container);
	}

	public ExtendedFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public void setOnFinishUpdateListener(IPagerAdapterUpdateListener listener) {
		mUpdateListener = listener;
	}
	
	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
		if (mUpdateListener != null)
			mUpdateListener.onFinishUpdate(container);
	}
}
