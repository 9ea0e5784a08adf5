package com.gallerex.android.chat.views.image;

import com.gallerex.android.model.descriptors.MessageDescriptor;

public class GalleryImageView extends ImageMediaView {

    public GalleryImageView(String uri, MessageDescriptor message) {
        super(uri, message);
    }

    @Override
    public int getType() {
        // GalleryMediaView passes this same type 7 to MediaViewFactory for each gallery image.
        return 7;
    }

    @Override
    public String getAnalyticsEventByType() {
        return "media_viewer_launch_gallery_item";
    }
}
