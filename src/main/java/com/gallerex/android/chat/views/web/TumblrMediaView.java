/*
 * A web media view that loads the tumblr_url string resource and returns fixed type, position and
 * analytics event values.
 */
package com.gallerex.android.chat.views.web;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.chat.MediaViewFactory;

/**
 * Tumblr WebView.
 *
 */
public class TumblrMediaView extends WebMediaView {

    public TumblrMediaView() {
        // Reads the URL through the application instance, which must already exist when this
        // constructor runs.
        super(InviApplication.getInstance().getResources().getString(R.string.tumblr_url), null);
    }

    @Override
    public int getType() {
        return MediaViewFactory.MediaViewType.TYPE_TUMBLR;
    }

    @Override
    public int getAppPosition() {
        return 7;
    }

    @Override
    public String getAnalyticsEventByType() {
        return "media_viewer_launch_tumblr";
    }
}
