package com.gallerex.android.chat.views.web;

import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.chat.MediaViewFactory;

public class WebMessageMediaView extends WebMediaView {

    public WebMessageMediaView(String url, MessageDescriptor message) {
        super(url, message);
    }

    /**
     * TYPE_WEBPAGE makes a long press in the fragment share a new text message of the URL rather than
     * forward the original message.
     */
    @Override
    public int getType() {
        return MediaViewFactory.MediaViewType.TYPE_WEBPAGE;
    }

    @Override
    public String getAnalyticsEventByType() {
        return "web";
    }
}
