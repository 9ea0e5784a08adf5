/*
 * Image media view that differs from ImageMediaView only in the type it reports to
 * MediaViewFactory.
 */
package com.gallerex.android.chat.views.image;

import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.chat.MediaViewFactory;

public class CameraImageView extends ImageMediaView {

	public CameraImageView(String uri, MessageDescriptor message) {
		super(uri, message);
	}

	@Override
	public int getType() {
		return MediaViewFactory.MediaViewType.TYPE_CAMERA_IMAGE;
	}
}
