/*
 * Gives each chat message a view type from 0 to 2 and builds the matching view; createView goes
 * through getItemType, so the two always agree.
 */
package com.gallerex.android.chat.views;

import android.content.Context;

import com.gallerex.android.chat.model.AbsChatItemModel;
import com.gallerex.android.chat.model.messagetypes.group.GroupSystemMessageView;
import com.gallerex.android.chat.model.messagetypes.picture.PictureMessageView;
import com.gallerex.android.chat.model.messagetypes.text.view.TextMessageView;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemView;

/**
 * Maps the messages the chat shows to view types and views: text, picture and the group system
 * messages (a member joined, left or was removed, the group was removed).
 */
public class MessageViewFactory implements IChatAdapterViewFactory<MessageDescriptor> {

	@Override
	public int getItemTypeCount() {
		// Must count every value getItemType returns: 0, 1 and 2.
		return 3;
	}

	@Override
	public int getItemType(AbsChatItemModel item) {
		// The cast assumes every item given to this factory is a MessageDescriptor.
		switch (((MessageDescriptor) item).getType()) {
		case TEXT:
			return 0;
		case PICTURE:
			return 1;
		case GroupMemberJoining:
		case GroupMemberLeaving:
		case GroupMemberRemoval:
		case GroupRemoval:
			return 2;
		// Other types never reach the chat list.
		default:
			// Any other message type throws IllegalArgumentException, both here and in createView.
			throw new IllegalArgumentException();
		}
	}

	@Override
	public ICatalogAdapterItemView<? extends AbsChatItemModel> createView(Context context, AbsChatItemModel item) {
		switch (getItemType(item)) {
		case 0:
			return new TextMessageView(context);
		case 1:
			return new PictureMessageView(context);
		// Type 2 covers the four group system message types.
		default:
			return new GroupSystemMessageView(context);
		}
	}
}
