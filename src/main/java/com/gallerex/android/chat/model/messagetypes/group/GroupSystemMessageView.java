/*
 * Shows a group system event in the chat as the descriptor's text beside a round thumbnail of the
 * user involved. set() unwraps the internal message as a GroupSystemMessage and picks the member
 * user for the photo, falling back to the acting user. The view never offers an action bar, and
 * transformToGroupMessage does nothing here.
 */
package com.gallerex.android.chat.model.messagetypes.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.chat.model.previews.AbsChatItemView;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.transformations.CircleTransformation;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.JSON.messages.GroupSystemMessage;
import com.gallerex.android.utils.JSON.user.UserDescriptorProto;
import com.gallerex.android.utils.images.UriHelper;

public class GroupSystemMessageView extends AbsChatItemView<MessageDescriptor>
{
	private TextView messageText;
	private ImageView senderImage;

	public GroupSystemMessageView(Context context)
	{
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.group_system_view, this);
		senderImage = (ImageView) findViewById(R.id.sender_image);
		messageText = (TextView) findViewById(R.id.message_text);
	}

	@Override
	public void set(MessageDescriptor itemModel, int position)
	{
		super.set(itemModel, position);
		// The cast requires the wrapped message to be a GroupSystemMessage; any other type throws
		// ClassCastException.
		GroupSystemMessage groupSystemMessageWrapper = (GroupSystemMessage) itemModel
				.getInternalMessage().getWrappedMessage();
		UserDescriptorProto user = groupSystemMessageWrapper.getByUser();
		UserDescriptorProto targetUser = groupSystemMessageWrapper.getMemberUser();
		messageText.setText(itemModel.getText());
		// If the event names a member (for example, one who was added), the photo is that
		// member's; if not, the acting user's name is used, so getByUser must then be non-null.
		String userName = (targetUser != null) ? targetUser.getUserName() : user
				.getUserName();
		String uri = UriHelper.getUserThumbPhotoUri(userName);
		InviPicasso.get().load(uri).transform(new CircleTransformation()).fit()
				.centerCrop().placeholder(R.drawable.ic_default_chat_photo)
				.into(senderImage);
	}

	@Override
	public boolean canShowActionBar()
	{
		return false;
	}

	@Override
	public void transformToGroupMessage()
	{
	}

}
