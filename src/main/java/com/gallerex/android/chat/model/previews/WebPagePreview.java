/*
 * Shows a link preview in a chat: the page image, its title, the link's host name, the sender's
 * name, and in group chats the sender's photo, together with the message's delivery status. set()
 * builds the row from a PreviewDescriptor; when the preview is not yet generated it clears the
 * image, and when the image file name is blank it asks ImageLoader to generate one. A wide front
 * view hides delete and like buttons to the right of the screen. When sending failed, the like
 * button becomes a resend button that deletes the preview and sends a forwarded copy. The action
 * bar gains an open-in-browser action that starts a view intent for the stored URL.
 */
package com.gallerex.android.chat.model.previews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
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
import com.gallerex.android.chat.views.MessageDeliveryStatusView;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.model.descriptors.PreviewDescriptor;
import com.gallerex.android.transformations.CircleTransformation;
import com.gallerex.android.transformations.RoundedTransformation;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.images.ImageLoader;
import com.gallerex.android.utils.images.UriHelper;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class WebPagePreview extends AbstractPreview<PreviewDescriptor> {
	private static final String TAG = "WebPagePreview";
	private ImageView mImage;
	private TextView mSenderText;
	private ImageView mSenderImage;
	private TextView mLink;
	private TextView mSummary;
	private MessageDeliveryStatusView mMessageDeliveryStatus;
	private ImageView mMessageDeliveryFailure;
	
	private static final int CONTEXTMENU_SHOW_IN_BROWSER = 0;
	private static final int CONTEXTMENU_DELETE_PREVIEW = 1;
	private static final int CONTEXTMENU_DELETE_MESSAGE = 2;
	private static final int CONTEXTMENU_RESEND = 3;
	
	private ImageView mDeleteButton = null;
	private ImageView mLikeButton = null;
	/**
	 * The last generated descriptor passed to set(); it is used only inside set().
	 */
	private PreviewDescriptor mPreview = null;
	private MessageDescriptor mMessage;
	
	/**
	 * Set by transformToGroupMessage() and never cleared, so once it is set every later set()
	 * shows the sender photo.
	 */
	private boolean isGroup;
	private Handler handler;
	
	public WebPagePreview(Context context) {
		super(context);
		mPreview = null;
		LayoutInflater.from(context).inflate(R.layout.chat_preview_webpage, this);
		mImage = (ImageView) findViewById(R.id.image);
		mSenderText = (TextView) findViewById(R.id.text_sender);
		mSenderText.setTypeface(Const.UI.Fonts.BOLD, Typeface.BOLD);
		mSenderImage = (ImageView) findViewById(R.id.sender_image);
		mLink = (TextView) findViewById(R.id.link);
		mSummary = (TextView) findViewById(R.id.summary);
		mMessageDeliveryStatus = (MessageDeliveryStatusView) findViewById(R.id.status);
		mMessageDeliveryFailure = (ImageView) findViewById(R.id.error_sending);
		View view_chat_action_items = this.findViewById(R.id.chat_action_items);

		// Calculate the content view container size.
		// The width is the size of the device screen.
		int width = context.getResources().getDisplayMetrics().widthPixels;

		// now that we know the width we can size the container view for
		// the delete "action"
		View items_view_instance = this.findViewById(R.id.items_view);
		FrameLayout.LayoutParams items_params = (FrameLayout.LayoutParams) items_view_instance
				.getLayoutParams();
		items_params.width = width;
		items_view_instance.setLayoutParams(items_params);

		// the outer container (holder) has both the visible and the "hidden"
		// view,
		// so we have to double its size
		View view_instance = this.findViewById(R.id.item_front_view);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view_instance
				.getLayoutParams();
		// On a 1080 pixel display the front view becomes 2160 wide, and the action items get a
		// left margin of 1080 and a right margin of -1080, so they start at the screen's right
		// edge.
		params.width = width * 2;
		view_instance.setLayoutParams(params);

		// now we have to set the proper margins from the container view, so
		// we're "pushing"
		// it a bit to the right so that the "right" item moves outside the
		// parent. this is,
		// again, the outer container
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view_chat_action_items
				.getLayoutParams();
		layoutParams.leftMargin = width;
		layoutParams.rightMargin = -width;
		view_chat_action_items.setLayoutParams(layoutParams);

		// set the visible part to the correct location/gravity
		View view_chat_action_items1 = this.findViewById(R.id.chat_action_items);
		FrameLayout.LayoutParams params_chat_action_items = (FrameLayout.LayoutParams) view_chat_action_items1
				.getLayoutParams();
		params_chat_action_items.gravity = Gravity.CENTER_VERTICAL;
		view_chat_action_items1.setLayoutParams(params_chat_action_items);

		invalidate();
		
		mDeleteButton = (ImageView) findViewById(R.id.delete_button);
		mLikeButton = (ImageView) findViewById(R.id.like_button);
		
		mDeleteButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deleting here removes the preview through the chat fragment, as the action bar's
				// delete does.
				onActionDelete();
				
			}
		});
		
		mLikeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ToastUtils.show(getContext(), getContext().getString(R.string.toast_like), Toast.LENGTH_SHORT);
			}
		});
	}
	
	/**
	 * mMessage is dereferenced without a null check, so this must only run after set() has stored
	 * a non-null message.
	 */
	private void setSenderPhoto() {
		String userThumbUri;
		if (mMessage.isMe()) {
			userThumbUri = Const.Files.APP_USER_THUMB_PHOTO_URI;
		} else {
			String senderUsername = mMessage.getSenderUsername();
			userThumbUri = UriHelper.getUserThumbPhotoUri(senderUsername);
		}

		// The circle crop is applied to the loaded photo; the default chat photo is shown until
		// loading finishes.
		InviPicasso.get().load(userThumbUri).transform(new CircleTransformation())
				.fit().centerCrop().placeholder(R.drawable.ic_default_chat_photo).into(mSenderImage);
	}

	private void setSenderName() {
		String displayName = null;
		if (mMessage != null) {
			if (mMessage.isMe()) {
				displayName = getResources().getString(R.string.me_text);
			} else {
				displayName = mMessage.getSenderDisplayName();
			}

			// The name gets a colon and a space, for example "Me: " for the user's own messages;
			// when mMessage is null the previous text stays.
			mSenderText.setText(displayName + ": ");
		}
	}

	@Override
	public void set(PreviewDescriptor model, int position) {
		super.set(model, position);
		mMessage = model.getMessage();

		if (isGroup) {
			mSenderImage.setVisibility(View.VISIBLE);
			mSenderText.setPadding(5, 0, 0, 0);
			setSenderPhoto();
		} else {
			mSenderImage.setVisibility(View.GONE);
		}

		setSenderName();

		// The refresh flag is cleared on every bind, before the view is updated.
		mModel.clearFlag(PreviewDescriptor.FLAG_REFRESH_UI_STATE);

		
		// Until the preview is generated, only the image and its tag are cleared. The title and
		// link keep whatever an earlier bind showed; the status below is set for both.
		if (!model.isGenerated()) {
			mImage.setImageBitmap(null);
			mImage.setTag(null);
		} else {
			String title = model.getString("title");
			
			
			if(StringUtils.isNotBlank(title))//if valid string is passed instead of null - set the text, otherwise keep the old text on display 
				mSummary.setText(title);
			mPreview = model;
			String filename = mPreview.getImageFileName();
			// A generated preview without a file name is marked not generated again and sent back
			// to ImageLoader; the image view keeps what it showed before.
			if (StringUtils.isBlank(filename)) {
				mPreview.setGenerated(false);
				ImageLoader.getInstance().generatePreview(mPreview);
			} else {
				// The tag holds the file name last loaded into mImage, so binding the same preview
				// again (names compared without case) starts no new load.
				boolean b = filename.equalsIgnoreCase((String)mImage.getTag());
				if(!b) {
					InviPicasso.get().load(mPreview.getImageFileName()).fit().centerCrop().noFade()
							.transform(new RoundedTransformation(getResources()
									.getDimensionPixelSize(R.dimen.message_view_corner_radius), true))
							.placeholder(new ColorDrawable(AppModel.imagePlaceholderColor))
							.error(R.drawable.preview_error).into(mImage);
					mImage.setTag(mPreview.getImageFileName());
				}
			}
			String url = model.getString("url");
			try {
                // The link is shown as its host name only; if the string cannot be parsed as a URL
                // it is shown unchanged.
                URL hostUrl = new URL(url);
                url = hostUrl.getHost();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			mLink.setText(url);
		}
			
		mMessageDeliveryStatus.setMessage(model.getMessage());
		// compareTo returning 0 means the status is SEND_FAILED; only then is the like button
		// shown, as a resend button, and in every other case it is hidden.
		if (mMessage != null && mMessage.getDeliveryStatus().compareTo(MessageDescriptor.MessageDeliveryStatus.SEND_FAILED) == 0) {
			mMessageDeliveryFailure.setVisibility(View.VISIBLE);
			mLikeButton.setVisibility(View.VISIBLE);
			initResendButton();
		} else {
			mMessageDeliveryFailure.setVisibility(View.GONE);
			mLikeButton.setVisibility(View.GONE);
			resetLikeButton();
		}
	}
    
	private Bitmap getTransparentBitmapCopy(Bitmap srcBitmap) {
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
         
        int[] pixels = new int[width * height];
        srcBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
         
        out.setPixels(pixels, 0, width, 0, 0, width, height);
         
        return out;
    }
	
	@Override
	public void transformToGroupMessage() {
		isGroup = true;
	}
	
	/**
	 * The like button is reused as a resend button: its icon and click listener are replaced.
	 */
	private void initResendButton() {
		InviPicasso.get().load(R.drawable.ic_send).into(mLikeButton);
		mLikeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mModel != null) {
					// The forwarded copy is made before onActionDelete() removes the preview, so
					// the message is still taken from the current model.
					final MessageDescriptor newCopy = MessageFactory.createForwardedMessage(mModel.getMessage());
					onActionDelete();
					Handler handler = new Handler();
			        // The resend is posted 200 ms later on the Looper of the clicking thread, so
			        // it runs after the delete call has returned.
			        handler.postDelayed(new Runnable() {
			             public void run() {
			            getChatFragment().reSendMessage(newCopy);
			            }
			        }, 200); 
					
				}
			}
		});
	}

	/**
	 * Puts back the like icon and replaces the resend listener that initResendButton set.
	 */
	private void resetLikeButton() {
		InviPicasso.get().load(R.drawable.like).into(mLikeButton);
		mLikeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLikeButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ToastUtils
								.show(getContext(),
										getContext().getString(
												R.string.toast_like),
										Toast.LENGTH_SHORT);
					}
				});
			}
		});
	}
	
	/**
	 * Unlike set(), this only swaps the listener and leaves the like button's visibility
	 * unchanged.
	 */
	public void setDeliveryStatus(MessageDescriptor message) {
		mMessageDeliveryStatus.setMessage(message);
		if (message != null && message.getDeliveryStatus().compareTo(MessageDescriptor.MessageDeliveryStatus.SEND_FAILED) == 0) {
			mMessageDeliveryFailure.setVisibility(View.VISIBLE);
			initResendButton();
		} else {
			mMessageDeliveryFailure.setVisibility(View.GONE);
			resetLikeButton();
		}
	}
	

	@Override
	protected void initActionBar(MessageActionBar actionBar) {
		super.initActionBar(actionBar);
		// The option id must match the case handled in onMessageActionClicked.
		actionBar.addAction(MessageActionBar.Actions.OPEN_IN_BROWSER, 1, this);
	}

	@Override
	public boolean onMessageActionClicked(final int optionId) {
		// The base class gets the first chance at every option; open-in-browser is handled here
		// only when the base class returns false, and true means one of them handled it.
		if (!super.onMessageActionClicked(optionId)) {
			switch (optionId) {
			case MessageActionBar.Actions.OPEN_IN_BROWSER:

				onOpenUrl();
				return true;
			default:
				break;
			}
			return false;
		}
		return true;
	}
	
	private void onOpenUrl() {
		onOpenInBrowser();
	}

	private void onOpenInBrowser() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getUrl()));
			// Needed because the view's context may not be an Activity, and starting an activity
			// from any other context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		} catch (Exception e) {
			ToastUtils
					.show(getContext(), "The link is invalid and cannot be opened",
							Toast.LENGTH_LONG);
		}
	}

	private String getUrl() {
		return mModel.getString("url");
	}

	@Override
	protected String getShareText() {
		// The share text is the message text, and the Facebook share link reuses it while the
		// Facebook message is empty.
		return mModel.getMessage().getText();
	}

	@Override
	protected MessageDescriptor getForwardMessage() {
		return mModel.getMessage();
	}

	@Override
	protected String getFacebookShareLink() {
		return getShareText();
	}

	@Override
	protected String getFacebookShareMessage() {
		return "";
	}

	@Override
	public boolean canShowActionBar() {
		return true;
	}

	@Override
	public boolean hasActionBarButton() {
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,
			AdapterView.AdapterContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, menuInfo);
		String title = mModel.getString("title");
		if (title != null && title.length() == 0) {
		}
	}

	@Override
	public void onContextMenuItemSelected(int item) {
	}

	@Override
	protected void onActionDelete() {
		// Passes the current model to the chat fragment with true as its second argument; the
		// resend listener also calls this before posting the copy.
		getChatFragment().deletePreview(mModel, true);		
	}
	
}
