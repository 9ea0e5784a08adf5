package com.gallerex.android.chat.views.image;

import com.gallerex.android.model.descriptors.MessageDescriptor;

public class CameraImageView extends ImageMediaView {

	public CameraImageView(String uri, MessageDescriptor message) {
		super(uri, message);
	}

	@Override
	public int getType() {
		// Only the type changes; the analytics event is still the parent's "image".
		return 8;
	}
}
