/*
 * Creates the IMediaView that shows a given chat item.
 */
package com.gallerex.android.chat.views;

import android.content.Context;

import com.gallerex.android.chat.model.AbsChatItemModel;

public interface IMediaViewFactory<T extends AbsChatItemModel> {
	IMediaView createMediaView(Context context, AbsChatItemModel item);
}
