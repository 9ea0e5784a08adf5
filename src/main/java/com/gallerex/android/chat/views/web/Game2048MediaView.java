/*
 * A web media view that loads the game_2048_url string resource and returns fixed type, position
 * and analytics event values.
 */
package com.gallerex.android.chat.views.web;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.chat.MediaViewFactory;

/**
 * Game2048 WebView.
 *
 */
public class Game2048MediaView extends WebMediaView {

    public Game2048MediaView() {
        // Resolves the URL with the application's own getString, so the application instance must
        // already exist when this constructor runs.
        super(InviApplication.getInstance().getString(R.string.game_2048_url), null);
    }

    @Override
    public int getType() {
        return MediaViewFactory.MediaViewType.TYPE_GAME_2048;
    }

    @Override
    public String getAnalyticsEventByType() {
        return "media_viewer_launch_2048";
    }

    @Override
    public int getAppPosition() {
        return 8;
    }
}
