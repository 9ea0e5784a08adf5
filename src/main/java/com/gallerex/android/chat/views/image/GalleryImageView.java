/*
 * Image media view for an item taken from the device gallery. It reports its own view type and its
 * own analytics event name, and otherwise shows and shares the image as ImageMediaView does.
 */
package com.gallerex.android.chat.views.image;

import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.chat.MediaViewFactory;

public class GalleryImageView extends ImageMediaView {

    public GalleryImageView(String uri, MessageDescriptor message) {
        super(uri, message);
    }

    @Override
    public int getType() {
        // GalleryMediaView passes this same type to MediaViewFactory for each gallery image.
        return MediaViewFactory.MediaViewType.TYPE_GALLERY_IMAGE;
    }

    @Override
    public String getAnalyticsEventByType() {
        return "media_viewer_launch_gallery_item";
    }
}
