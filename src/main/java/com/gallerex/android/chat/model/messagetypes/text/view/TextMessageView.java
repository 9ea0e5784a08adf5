/*
 * Renders one text chat message as a horizontally swipeable row. The constructor sizes a front
 * view to twice the screen width and parks the delete and like buttons just past the right edge,
 * and set() binds a message into the row. Binding writes a bold "name: " prefix followed by the
 * message text. It shows the sender's round photo only after transformToGroupMessage() has
 * switched the row to group mode. While the message's delivery status is SEND_FAILED, it turns the
 * like button into a resend button. The pop-up action bar is switched off, and the long-press menu
 * gets only the message snippet as its title.
 */
package com.gallerex.android.chat.model.messagetypes.text.view;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallerex.android.R;
import com.gallerex.android.chat.actions.MessageActionBar;
import com.gallerex.android.chat.model.previews.AbsChatItemView;
import com.gallerex.android.chat.views.MessageDeliveryStatusView;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.transformations.CircleTransformation;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.images.UriHelper;

public class TextMessageView extends AbsChatItemView<MessageDescriptor> {

	private static final int CONTEXTMENU_DELETE_MESSAGE = 0, CONTEXTMENU_COPY_MESSAGE_TEXT = 1, CONTEXTMENU_FORWARD = 2,
			CONTEXTMENU_RESEND = 3;
	private boolean isGroup;
	private MessageDeliveryStatusView mMessageDeliveryStatus;
	private TextView mText;
	private ImageView mFailureButton, mSenderImage;
	private MessageDescriptor mMessage;
	private ImageView mDeleteButton = null, mLikeButton = null;

	private Context context;

	public TextMessageView(Context context) {
		super(context);
		this.context = context;

		LayoutInflater.from(context).inflate(R.layout.text_message_chat_item, this);
		mMessageDeliveryStatus = (MessageDeliveryStatusView) findViewById(R.id.status);
		mFailureButton = (ImageView) findViewById(R.id.error_sending);
		mText = (TextView) findViewById(R.id.text);
		mText.setTypeface(Const.UI.Fonts.DEFAULT);
		mSenderImage = (ImageView) findViewById(R.id.sender_image);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

		// the front view is twice the screen width; the action items sit just off-screen to the right
		LinearLayout buttons = (LinearLayout) findViewById(R.id.chat_action_items);
		// For a 1080-pixel-wide screen, the items view becomes 1080 px and the front view 2160 px.
		// The action items start at x = 1080 with a -1080 right margin, so they stay hidden until
		// the front view is moved left.
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

		View items_view_instance = findViewById(R.id.items_view);
		FrameLayout.LayoutParams items_params = (FrameLayout.LayoutParams) items_view_instance
				.getLayoutParams();
		items_params.width = screenWidth;
		items_view_instance.setLayoutParams(items_params);

		View view_instance = findViewById(R.id.item_front_view);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view_instance.getLayoutParams();
		params.width = screenWidth * 2;
		view_instance.setLayoutParams(params);

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) buttons.getLayoutParams();
		layoutParams.leftMargin = screenWidth;
		layoutParams.rightMargin = -screenWidth;
		buttons.setLayoutParams(layoutParams);

		// This is the same view as buttons above; its params are fetched again so the vertical
		// centering is applied on top of the margins just set.
		View view_chat_action_items = findViewById(R.id.chat_action_items);
		FrameLayout.LayoutParams params_chat_action_items = (FrameLayout.LayoutParams) view_chat_action_items
				.getLayoutParams();
		params_chat_action_items.gravity = Gravity.CENTER_VERTICAL;
		view_chat_action_items.setLayoutParams(params_chat_action_items);

		invalidate();

		mDeleteButton = (ImageView) findViewById(R.id.delete_button);
		mLikeButton = (ImageView) findViewById(R.id.like_button);

		// mModel is whatever set() bound last, so the delete and like buttons act on the message
		// this row most recently received.
		mDeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getChatFragment().deleteMessasge(mModel);
			}
		});

		mLikeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ToastUtils.show(getContext(), getContext().getString(R.string.toast_like),
						Toast.LENGTH_SHORT);
			}
		});

	}

	/**
	 * Own messages use the app user's fixed thumbnail URI, and others build one from the sender's
	 * username. The image is cropped to fill the view and clipped to a circle, with the default
	 * chat photo shown until it loads.
	 */
	private void setSenderPhoto() {
		String photoUri;

		if (mMessage.isMe()) {
			photoUri = Const.Files.APP_USER_THUMB_PHOTO_URI;
		} else {
			String senderUsername = mMessage.getSenderUsername();
			photoUri = UriHelper.getUserThumbPhotoUri(senderUsername);
		}

		InviPicasso.get().load(photoUri).transform(new CircleTransformation()).fit().centerCrop()
				.placeholder(R.drawable.ic_default_chat_photo).into(mSenderImage);
	}

	/**
	 * Returns the local "me" string or the sender's display name, in both cases followed by ": ".
	 */
	private String getSenderName() {
		String name;

		boolean isMe = mMessage.isMe();
		if (isMe) {
			name = getResources().getString(R.string.me_text);
		} else {
			name = mMessage.getSenderDisplayName();
		}
		name += ": ";
		return name;
	}

	@Override
	public void set(MessageDescriptor message, int position) {
		super.set(message, position);
		mMessage = message;

		// isGroup is only ever set to true, so once transformToGroupMessage() has run, the photo
		// shows on every later bind of this view.
		if (isGroup) {
			mSenderImage.setVisibility(View.VISIBLE);
			setSenderPhoto();
		} else {
			mSenderImage.setVisibility(View.GONE);
		}

		SpannableStringBuilder text = new SpannableStringBuilder();

		String senderName = getSenderName();
		text.append(senderName);
		// The span runs from 0 to the full prefix length, so the colon and space are bold too; for
		// a three-character name the span covers characters 0 to 5.
		text.setSpan(
				new CustomTypefaceSpan("HelveticaNeue_Bold", Const.UI.Fonts.BOLD), 0,
				senderName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.append(message.getSpannableText(false));
		mText.setText(text);

		MessageDescriptor.MessageDeliveryStatus deliveryStatus = message.getDeliveryStatus();
		// compareTo returning 0 means the status is exactly SEND_FAILED.
		if (deliveryStatus.compareTo(MessageDescriptor.MessageDeliveryStatus.SEND_FAILED) == 0) {
			// In the failed case the like button doubles as the resend button: initResendButton
			// swaps its icon and click listener. Both branches replace the listener on each bind,
			// so a row that shows a sent message after a failed one no longer carries the resend
			// action.
			mLikeButton.setVisibility(View.VISIBLE);
			mFailureButton.setVisibility(View.VISIBLE);
			initResendButton();

		} else {
			mLikeButton.setVisibility(View.GONE);
			mFailureButton.setVisibility(View.GONE);
			resetLikeButton();
		}
		mMessageDeliveryStatus.setMessage(message);
	}

	@Override
	public void transformToGroupMessage() {
		isGroup = true;
	}

	@Override
	protected void initActionBar(MessageActionBar actionBar) {
	}

	@Override
	protected void refreshActionBarState(MessageActionBar actionBar) {
	}

	/**
	 * Returning false turns showActionBar in the base view into a no-op for this row, which is why
	 * initActionBar and refreshActionBarState can stay empty.
	 */
	@Override
	public boolean canShowActionBar() {
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, AdapterView.AdapterContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, menuInfo);
		// The title is read from the bound model, so set() must have run before the menu is built.
		menu.setHeaderTitle(mModel.getSnippet());
	};

	@Override
	public void onContextMenuItemSelected(int itemId) {
	}

	private void initResendButton() {

		InviPicasso.get().load(R.drawable.ic_send).into(mLikeButton);
		mLikeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mModel != null) {

					// The forwarded copy is made before the failed message is deleted, so it still
					// carries the content. The resend is then posted 200 ms later on a Handler
					// tied to the calling thread's looper.
					final MessageDescriptor textMessage = MessageFactory.createForwardedMessage(mModel);
					getChatFragment().deleteMessasge(mModel);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {

							getChatFragment().reSendMessage(textMessage);
						}
					}, 200);

				}
			}
		});
	}

	/**
	 * Restores the like icon for messages whose delivery did not fail.
	 */
	private void resetLikeButton() {
		InviPicasso.get().load(R.drawable.like).into(mLikeButton);
		mLikeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mLikeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ToastUtils.show(getContext(), getContext().getString(R.string.toast_like),
								Toast.LENGTH_SHORT);
					}
				});
			}
		});

	}

}
