package com.gallerex.android.chat.actions;

/**
 * Interface for {@link MessageActionBar} container
 *
 */

public interface IActionBarContainer {
	/** 
  	 * Show action bar
	 */
	public void showActionBar(boolean animate);
	
	/**
	 * Hide action bar
	 */
	public void hideActionBar(boolean animate);
	
	public boolean hasActionBarButton();
	
	public boolean canShowActionBar();
	
}
