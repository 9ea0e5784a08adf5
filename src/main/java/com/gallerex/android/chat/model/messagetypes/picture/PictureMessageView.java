/*
 * Shows a picture message in the chat: the sender name, a round sender photo in group chats, the
 * picture with rounded corners, the delivery status, and a row of buttons revealed by swiping. The
 * constructor inflates and sizes the layout for swiping. set() binds each message, chooses a local
 * or remote picture URI, and turns the like button into a resend button when sending failed.
 * Action-bar clicks go through onMessageActionClicked to share, full screen, forward, delete or
 * Facebook share, and share and full screen read their file URI from getLocalFileUri.
 * transformToGroupMessage must be called before set() for sender photos to appear.
 */
package com.gallerex.android.chat.model.messagetypes.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gallerex.android.R;
import com.gallerex.android.activities.ImageExplorerActivity;
import com.gallerex.android.chat.actions.IMessageActionHandler;
import com.gallerex.android.chat.actions.MessageActionBar;
import com.gallerex.android.chat.model.previews.AbstractPreview;
import com.gallerex.android.chat.views.MessageDeliveryStatusView;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.FacebookInterface;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.transformations.CircleTransformation;
import com.gallerex.android.transformations.RoundedTransformation;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.IntentUtils;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.JSON.messages.PictureMessage;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.images.UriHelper;
import com.gallerex.android.view.widgets.CustomFontTextView;

import org.apache.commons.lang3.StringUtils;

/**
 * The view for the picture item in the chat
 * 
 */
public class PictureMessageView extends AbstractPreview<MessageDescriptor>
		implements IMessageActionHandler
{
	private static final int CONTEXTMENU_DELETE_PHOTO = 0;
	private static final int CONTEXTMENU_RESEND = 1;

	/**
	 * Static, so all instances share one value; the first constructor computes it from 190 dip.
	 */
	private static int sExpandedHeight = 0;
	/**
	 * False until transformToGroupMessage sets it, and only set() reads it.
	 */
	private boolean isGroup;

	private ImageView mDeleteButton = null;
	private ImageView mLikeButton = null;

	/**
	 * The message last passed to set(); setSenderPhoto and setSenderName read it.
	 */
	private MessageDescriptor mMessage;
	private MessageDeliveryStatusView mMessageDeliveryStatus;
	private ImageView mMessageDeliveryFailure;
	private CustomFontTextView mSenderText;
	private ImageView mSenderImage;
	private ImageView mImage;
	private String mPictureUri;

	public PictureMessageView(Context context)
	{
		super(context);
		if (sExpandedHeight == 0)
		{
			sExpandedHeight = DisplayUtils.dipToPixels(190.0F);
		}
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.picture_message_chat_item, this, true);

		mSenderText = (CustomFontTextView) findViewById(R.id.text_sender);
		mSenderText.setTypefaceCustom(Const.UI.Fonts.BOLD, Typeface.BOLD);

		mSenderImage = (ImageView) findViewById(R.id.sender_image);
		mImage = (ImageView) findViewById(R.id.image);
		mMessageDeliveryStatus = (MessageDeliveryStatusView) findViewById(R.id.status);
		mMessageDeliveryFailure = (ImageView) findViewById(R.id.error_sending);
		// Front view is twice the screen width; the action buttons sit just off-screen to the right
		LinearLayout actionBtn = (LinearLayout) findViewById(R.id.chat_action_items);
		// Example: a 1080-pixel-wide display gives an items view of 1080, a front view of 2160,
		// and action buttons with left margin 1080 and right margin -1080.
		int width = context.getResources().getDisplayMetrics().widthPixels;
		View itemsView = findViewById(R.id.items_view);
		FrameLayout.LayoutParams itemsParams = (FrameLayout.LayoutParams) itemsView
				.getLayoutParams();
		// Clips the swipeable area to one screen width, so only the left half of the front view is
		// visible.
		itemsParams.width = width;
		itemsView.requestLayout();

		View frontView = findViewById(R.id.item_front_view);
		LinearLayout.LayoutParams frontParams = (LinearLayout.LayoutParams) frontView
				.getLayoutParams();
		frontParams.width = width * 2;
		frontView.requestLayout();

		FrameLayout.LayoutParams actionButtonsParams = (FrameLayout.LayoutParams) actionBtn
				.getLayoutParams();
		// The negative right margin balances the left one, so the row can extend past the parent's
		// right edge.
		actionButtonsParams.leftMargin = width;
		actionButtonsParams.rightMargin = -width;
		actionBtn.requestLayout();

		mDeleteButton = (ImageView) findViewById(R.id.delete_button);
		mLikeButton = (ImageView) findViewById(R.id.like_button);
		// set() later replaces the like listener through initResendButton or resetLikeButton.
		mDeleteButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				onActionDelete();
			}
		});
		mLikeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				ToastUtils.show(getContext(),
						getContext().getString(R.string.toast_like), Toast.LENGTH_SHORT);
			}
		});
	}
	/**
	 * Picture messages supply nothing through these four hooks; sharing goes through doShare and
	 * doFacebookShare instead.
	 */
	@Override
	protected String getShareText()
	{
		return null;
	}
	
	@Override
	protected MessageDescriptor getForwardMessage()
	{
		return null;
	}
	 
	@Override
	protected String getFacebookShareMessage()
	{
		return null;
	}
	@Override
	protected String getFacebookShareLink()
	{
		return null;
	}
	/**
	 * The user's own messages use the app user's fixed thumbnail URI, while others resolve by
	 * sender username; the image is cropped to a circle, with a placeholder shown while it loads.
	 */
	private void setSenderPhoto()
	{
		String uri;
		if (mMessage.isMe())
		{
			uri = Const.Files.APP_USER_THUMB_PHOTO_URI;
		}
		else
		{
			String user = mMessage.getSenderUsername();
			uri = UriHelper.getUserThumbPhotoUri(user);
		}
		InviPicasso.load(uri).transform(new CircleTransformation()).fit().centerCrop()
				.placeholder(R.drawable.ic_default_chat_photo).into(mSenderImage);
	}

	private void setSenderName()
	{
		String senderText = mMessage.isMe() ? getResources().getString(R.string.me_text)
				: mMessage.getSenderDisplayName();
		// The ": " suffix makes the name read as a prefix, as in "Me: ".
		mSenderText.setText(senderText + ": ");
	}

	@Override
	public void set(MessageDescriptor message, int position)
	{
		super.set(message, position);
		// Clearing the bitmap keeps a recycled view from showing the previous message's picture
		// until the new one loads.
		mImage.setImageBitmap(null);
		mMessage = message;
		if (isGroup)
		{			
			mSenderImage.setVisibility(View.VISIBLE);
			// A 5-pixel left padding separates the name from the sender photo.
			mSenderText.setPadding(5, 0, 0, 0);
			setSenderPhoto();
		}
		else
		{
			mSenderImage.setVisibility(View.GONE);
		}
		setSenderName();
		if (!message.equals(mModel))
		{
		}
		PictureMessage pictureMessageWrapper = mModel.asPictureMessage();
		mPictureUri = StringUtils.isNotBlank(pictureMessageWrapper.getImageLocalUri()) ? pictureMessageWrapper
				.getImageLocalUri() : pictureMessageWrapper.getImageUri();
		if (mPictureUri.startsWith("/"))
		{
			mPictureUri = "file://" + mPictureUri;
		}

		mMessageDeliveryStatus.setMessage(message);
		// With an enum, compareTo returning 0 means the status is exactly SEND_FAILED.
		if (message.getDeliveryStatus().compareTo(MessageDescriptor.MessageDeliveryStatus.SEND_FAILED) == 0)
		{
			mMessageDeliveryFailure.setVisibility(View.VISIBLE);
			// On failure the like button is shown and reused as the resend button; otherwise it is
			// hidden and given back its like icon and listener.
			mLikeButton.setVisibility(View.VISIBLE);

			initResendButton();
		}		
		else
		{
			mMessageDeliveryFailure.setVisibility(View.GONE);
			mLikeButton.setVisibility(View.GONE);
			resetLikeButton();
		}
		InviPicasso
				.load(mPictureUri)
				.fit()
				.centerCrop()
				.transform(
						new RoundedTransformation(getResources().getDimensionPixelSize(
								R.dimen.message_view_corner_radius)))
				.placeholder(new ColorDrawable(AppModel.imagePlaceholderColor))
				.into(mImage);
	}
	private void initResendButton()
	{
		// Swaps the icon to the send image and replaces whatever click listener the button had.
		InviPicasso.get().load(R.drawable.ic_send).into(mLikeButton);	
		mLikeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The forwarded copy is built before the failed original is deleted. The resend is
				// then posted 200 ms later on a Handler bound to the current thread's looper,
				// which is the UI thread during a click.
				if (mModel != null)
				{
					final MessageDescriptor textMessage = MessageFactory
							.createForwardedMessage(mModel);
					getChatFragment().deleteMessasge(mModel);
					final Handler handler = new Handler();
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
	private void resetLikeButton()
	{
		// Restores the like icon and drops any resend listener left from an earlier binding of
		// this recycled view.
		InviPicasso.get().load(R.drawable.like).into(mLikeButton);		
		mLikeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				mLikeButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						ToastUtils.show(getContext(),
								getContext().getString(R.string.toast_like),
								Toast.LENGTH_SHORT);
					}
				});
			}
		});		
	}

	@Override
	protected void initActionBar(MessageActionBar actionBar)
	{
		super.initActionBar(actionBar);
		// Adds full screen to the base actions, with this view as handler, so its clicks reach
		// onMessageActionClicked.
		actionBar.addAction(MessageActionBar.Actions.FULL_SCREEN, 1, this);
	}

	@Override
	public boolean onMessageActionClicked(int itemId)
	{
		// Ids not listed below return false, so they are left unhandled here.
		boolean handled = true;
		switch (itemId)
		{
		case MessageActionBar.Actions.SHARE:
			doShare();
			break;
		case MessageActionBar.Actions.FULL_SCREEN:
			doViewFullScreen();
			break;
		case MessageActionBar.Actions.FORWARD:
			onActionForward();
			break;
		case MessageActionBar.Actions.DELETE:
			onActionDelete();
			break;
		case MessageActionBar.Actions.FACEBOOK:
			doFacebookShare();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	private void doFacebookShare()
	{
		// Without Facebook authorization, the chat fragment is asked to authorize and is given
		// this view and the FACEBOOK action id; otherwise a confirm dialog opens for the local
		// file URI.
		if (!FacebookInterface.getInstance().isAuthorized())
		{
			getChatFragment().authorizeFacebook(this, MessageActionBar.Actions.FACEBOOK);
		}
		else
		{
			String localUri = getLocalFileUri();
			FacebookInterface.ConfirmFacebookPhotoShareDialogFragment builder = FacebookInterface.ConfirmFacebookPhotoShareDialogFragment
					.newInstance(localUri);
			builder.show(getFragmentManager(), "ConfirmFacebookShareDialogFragment");
		}
	}

	private void doViewFullScreen()
	{
		// Builds the item's screen rectangle; for example, an item at (0, 400) sized 1080x300
		// gives Rect(0, 400, 1080, 700), which goes to the explorer along with the local and
		// remote URIs.
		int[] screenLocation = new int[2];
		this.getLocationOnScreen(screenLocation);
		Rect rect = new Rect(screenLocation[0], //
				screenLocation[1], //
				screenLocation[0] + this.getWidth(), //
				screenLocation[1] + this.getHeight()//
		);
		PictureMessage message = mModel.asPictureMessage();
		ImageExplorerActivity.start(getContext(), getLocalFileUri(),
				message.getImageUri(), rect);
	}

	/**
	 * Received and gallery pictures keep a bare path, which is read here as a file uri. A sent
	 * picture has no local uri; its file is in the image uri, as set() reads it.
	 */
	private String getLocalFileUri()
	{
		String uri = StringUtils.defaultIfBlank(mModel.asPictureMessage().getImageLocalUri(), mModel.asPictureMessage().getImageUri());
		return uri != null && uri.startsWith("/") ? "file://" + uri : uri;
	}

	private void doShare()
	{
		// Shares the local file URI, or the image uri of a sent picture, as getLocalFileUri reads it.
		Intent sharePhotoIntent = IntentUtils.getSharePhotoIntent(Uri.parse(getLocalFileUri()));
		getContext().startActivity(sharePhotoIntent);
	}

	@Override
	public boolean canShowActionBar()
	{
		return true;
	}

	@Override
	public boolean hasActionBarButton()
	{
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, AdapterView.AdapterContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, menuInfo);
		menu.setHeaderTitle("Photo");
		mModel.getMessageChannel().getType();
	}

	@Override
	public void onContextMenuItemSelected(int itemId)
	{
	}

	@Override
	protected void onActionDelete()
	{
		// Both the swipe delete button and the DELETE action end here.
		getChatFragment().deleteMessasge(mModel);
	}



	@Override
	public void transformToGroupMessage()
	{
		// One-way: nothing resets the flag to false, so a recycled view stays in group mode.
		this.isGroup = true;
	}
}
