/*
 * Factory for message items whose createMediaView returns null for every item, so callers must
 * handle a null media view.
 */
package com.gallerex.android.chat.views;

import android.content.Context;

import com.gallerex.android.chat.model.AbsChatItemModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;

public class MessageMediaViewFactory implements IMediaViewFactory<MessageDescriptor> {

	@Override
	public IMediaView createMediaView(Context context, AbsChatItemModel chatItem) {
		return null;
	}

}
