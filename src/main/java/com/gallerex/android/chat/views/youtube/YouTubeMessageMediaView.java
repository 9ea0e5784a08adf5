/*
 * Plays a chat message's YouTube video with the inherited native player, changing only the
 * reported type to the player type.
 */
package com.gallerex.android.chat.views.youtube;

import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.chat.MediaViewFactory;

public class YouTubeMessageMediaView extends YouTubeNativePlayerMediaView {

    public YouTubeMessageMediaView(String videoId, MessageDescriptor message) {
        super(videoId, message);
    }

    @Override
    public int getType() {
        return MediaViewFactory.MediaViewType.TYPE_YOUTUBE_PLAYER;
    }

}
