/*
 * An in-app popup for a new message, built on ContentSwipeSlider. set fills in the sender or group
 * title, a text line and a cover photo, and the slider's swipe operations and auto-dismiss timer
 * decide how the popup goes away. A swipe to reply comes back through onContentSwiped and opens
 * the chat through NotificationUtils. An automatic hide instead reaches onHide, which hands the
 * message and thread to NotificationUtils.notify. The pair passed to set is kept, so both exits
 * and getThread and getMessage work on the same message and thread.
 */
package com.gallerex.android.control.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.gallerex.android.R;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.NotificationUtils;
import com.gallerex.android.utils.images.PicassoImageLoader;
import com.gallerex.android.utils.images.Size;
import com.gallerex.android.view.widgets.CustomFontTextView;
import com.gallerex.android.view.widgets.sliders.ContentSwipeSlider;

public class InviNotification extends ContentSwipeSlider implements ContentSwipeSlider.OnContentSwipeListener {

	/**
	 * Operation ids passed to setSwipeOperation and received back in onContentSwiped.
	 */
	public static final int SWIPE_TO_DISMISS = 0;
	public static final int SWIPE_TO_REPLY = 1;
	public static final int SWIPE_TO_QUICK_REPLY = 2;

	private static final String TAG = "InviNotification";

	private CustomFontTextView mName;
	private CustomFontTextView mText;
	private ImageView mCover;
	private ImageView mColorBar;

	private ThreadDescriptor mThread;
	private MessageDescriptor mMessage;

	private int mDefaultWidth = -1;
	private int mDefaultHeight = -1;

	public InviNotification(Context context, int animationType, int autoDismissTimeout) {
		super(context, animationType);
		LayoutInflater.from(context).inflate(R.layout.notification, this, true);

		mName = (CustomFontTextView) findViewById(R.id.name);
		mText = (CustomFontTextView) findViewById(R.id.text);
		mCover = (ImageView) findViewById(R.id.cover);

		// topMargin is a dip value; 100 dip is converted to pixels for the frame params, so the
		// popup fills its parent below that offset.
		topMargin = 100;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.topMargin = DisplayUtils.dipToPixels(topMargin);
		setLayoutParams(params);

		// The display width and the inbox contact row height give the target size for loading the
		// cover image.
		mDefaultHeight = getResources().getDimensionPixelSize(R.dimen.inbox_contact_height);
		mDefaultWidth = DisplayUtils.getDisplayMetrics().widthPixels;

		// Dismiss is registered without a listener, while reply names this popup as its listener,
		// which is how onContentSwiped is reached.
		setSwipeOperation(SWIPE_TO_DISMISS,
				new SwipeOp(SWIPE_TO_DISMISS)
						.setName(getContext().getString(R.string.swipe_dismiss)));

		setSwipeOperation(SWIPE_TO_REPLY,
				new SwipeOp(SWIPE_TO_REPLY)
						.setName(getContext().getString(R.string.swipe_reply))
						.setListener(this));

		setAutoDismissTime(autoDismissTimeout);
		
	}

	private String createMessageText(MessageDescriptor message) {
		StringBuilder result = new StringBuilder();
		// Group invitations, joins, leaves, removals and group deletion count as system messages
		// and get no sender prefix.
		boolean isSystemMessage = (message.getType() == MessageDescriptor.MessageType.GroupInvitation
				|| message.getType() == MessageDescriptor.MessageType.GroupMemberJoining
				|| message.getType() == MessageDescriptor.MessageType.GroupMemberLeaving
				|| message.getType() == MessageDescriptor.MessageType.GroupMemberRemoval
				|| message.getType() == MessageDescriptor.MessageType.GroupRemoval);
		// In privacy mode only the generic new-message string is shown, whatever the message type.
		// Otherwise a regular message reads as "Sender: text".
		if (AppModel.popupPrivacyMode) {
			result.append(getResources().getString(R.string.new_message));
		} else {
			if (!isSystemMessage) {
				result.append(message.getSenderDisplayName());
				result.append(": ");
			}
			
			// The text is appended to a StringBuilder and returned through toString, which yields
			// a plain String, so any spans in the message text are not kept.
			result.append(message.getSpannableText(false));
		}
		
		return result.toString();
	}

	public void set(MessageDescriptor message, ThreadDescriptor thread) {
		mThread = thread;
		mMessage = message;
		// Only a group thread with its own title uses that title and the composed text. Any other
		// thread shows the sender's name and the message's notifications snippet.
		if (mThread != null && mThread.isGroup() && mThread.hasChatTitle()) {
			mName.setText(mThread.getChatTitle());
			mText.setText(createMessageText(message));
		} else {
			mName.setText(message.getSenderDisplayName());
			mText.setText(message.getNotificationsSnippet());
		}
		
		String uri = thread.getCoverPhotoUri();
		// The cover is requested at display width by contact-row height. Both listener callbacks
		// are empty, so nothing further happens here on success or failure.
		Size size = new Size(mDefaultWidth, mDefaultHeight);
		PicassoImageLoader.loadPhoto(uri, mCover, size, new PicassoImageLoader.IOnPicassoImageLoaderListener() {

			@Override
			public void onImageLoaded(String uri) {

			}

			@Override
			public void onNoImageLoaded(String uri, ImageView imageView) {

			}
		});

	}

	public ThreadDescriptor getThread() {
		return mThread;
	}

	public MessageDescriptor getMessage() {
		return mMessage;
	}

	@Override
	protected void onHide(boolean isAutoHidden) {
		// Only an automatic hide forwards the message to NotificationUtils.notify, with false as
		// the third argument; for any other hide this method does nothing.
		if (isAutoHidden) {
			NotificationUtils.notify(mMessage, mThread, false);
		}

	}

	@Override
	public void onContentSwiped(ContentSwipeSlider contentSwipeSlider, int operationId) {
		// Only the reply id has an action; every other id falls through to the empty default.
		switch (operationId) {
			case SWIPE_TO_REPLY: {
				onSwipeToReply();
				break;
			}
			default: {

			}
		}
	}

	private void onSwipeToReply() {
		try {
			// Opens the chat for this thread on the message's channel, so set must have been
			// called first. Any exception is caught and logged.
			NotificationUtils.getChatActivityIntent(getContext(), mThread, mMessage.getMessageChannel()).send();
		} catch (Exception e) {
			Logger.e(TAG, e);
		}
	}

}
