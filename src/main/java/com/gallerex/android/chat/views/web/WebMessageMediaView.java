package com.gallerex.android.chat.views.web;

import com.gallerex.android.model.descriptors.MessageDescriptor;

public class WebMessageMediaView extends WebMediaView {

    public WebMessageMediaView(String url, MessageDescriptor message) {
        super(url, message);
    }

    /**
     * Type 2 makes a long press in the fragment share a new text message of the URL rather than
     * forward the original message.
     */
    @Override
    public int getType() {
        return 2;
    }

    @Override
    public String getAnalyticsEventByType() {
        return "web";
    }
}
