/*
 * Base for media menu pages: each subclass reports its own page index, such as 0 for the menu and
 * 1 for the camera page.
 */
package com.gallerex.android.chat.views.addmenu;

import com.gallerex.android.chat.views.IMediaView;

/**
 * A media "app" page of the media menu pager. getAppPosition is its page index there, which must
 * follow the list order built in MediaController.loadAppsToAdapter.
 */
public abstract class AppMediaView implements IMediaView {

	public abstract int getAppPosition();
}
