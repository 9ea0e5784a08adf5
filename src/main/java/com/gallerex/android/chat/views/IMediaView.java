package com.gallerex.android.chat.views;

import android.support.v4.app.Fragment;
import android.view.View;

import com.gallerex.android.chat.MediaController;

/**
 * A media page whose fragment is what the pager adapters place in their pages.
 */
public interface IMediaView {

	/**
	 * Returns the shadow view which is contained inside the class 
	 * implementing this interface.
	 * 
	 * Callers should check for a null return value, as not every media view
	 * has a shadow view.
	 * 
	 * @return</br> The shadow view which is contained inside this view or null.
	 */
	View getShadowView();
	
	
	int getType();
	
	void onPause(); 
	void onHide();
	/**
	 * Called with the controller that is showing this view.
	 */
	void onShow(MediaController mediaController);
	Fragment getFragment();
	
	/**
	 * Method to determine whether this MediaView can show an education item.
	 * 
	 * @return </br> {@linkplain Boolean#TRUE} to allow. {@linkplain Boolean#FALSE} to
	 * disallow
	 */
	boolean canShowEducation();

	/**
	 * Companion to {@link #getShadowView()}, telling whether or not it is possible
	 * to scroll the fragment view vertically.
	 * <br>
	 * Note that if a media view implements the {@linkplain #getShadowView()} method
	 * this does not automatically mean that {@linkplain #canVerticalScroll()}
	 * should return {@linkplain Boolean#TRUE}.
	 * 
	 * @return </br> {@linkplain Boolean#TRUE} if the view can scroll vertically,
	 * otherwise {@linkplain Boolean#FALSE}
	 */
	boolean canVerticalScroll();

	/**
	 * Returns the analytics event name for this type of media view.
	 * @return the analytics event name
	 */
	String getAnalyticsEventByType();
	
	/**
	 * Sets the full screen state when switching between full screen mode 
	 * or compact mode.
	 * 
	 * @param fullScreen </br>
	 * For full screen pass {@linkplain Boolean#TRUE} and for
	 * compact mode pass {@linkplain Boolean#FALSE} 
	 */
	void setFullScreen(boolean fullScreen);
	
	/**
	 * Checks whether or not current media view is handling screen orientation
	 * by itself.
	 * 
	 * @return {@linkplain Boolean#TRUE} If managing by itself.<br>
	 * {@linkplain Boolean#FALSE} otherwise.
	 */
	boolean isHandlingScreenOrientation();
}
