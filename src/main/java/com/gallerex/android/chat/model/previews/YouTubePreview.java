/*
 * Displays one chat row for a shared YouTube video: the sender, a rounded thumbnail, the title,
 * the delivery status, and a side strip with delete and like or resend buttons. set binds a
 * PreviewDescriptor and reads the "videoId", "videoTitle" and "videoThumbnail" values that
 * YouTubePreviewLogic.generatePreview stores. transformToGroupMessage has to be called before set
 * for the sender photo to appear. The overridden base-class hooks return the video link for
 * sharing, the title for the Facebook message and the context-menu header, and the bound message
 * for forwarding. Delete and resend both go through the chat fragment.
 */
package com.gallerex.android.chat.model.previews;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallerex.android.R;
import com.gallerex.android.chat.actions.IMessageActionHandler;
import com.gallerex.android.chat.actions.MessageActionBar;
import com.gallerex.android.chat.views.MessageDeliveryStatusView;
import com.gallerex.android.contentproviders.youtube.YouTubeInterface;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.model.descriptors.PreviewDescriptor;
import com.gallerex.android.transformations.CircleTransformation;
import com.gallerex.android.transformations.RoundedTransformation;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.images.UriHelper;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemView;

/**
 * Implementation of a YouTubePreview view
 */
public class YouTubePreview extends AbstractPreview<PreviewDescriptor> implements ICatalogAdapterItemView<PreviewDescriptor>, IMessageActionHandler {
	
	private static final int CONTEXTMENU_DELETE_MESSAGE = 0;
	private static final int CONTEXTMENU_RESEND = 1;
	
	/**
	 * Assigned only when a generated preview is bound, and getShareText builds the link from it.
	 */
	private String mVideoId = null;
	
  private MessageDescriptor mMessage;
  private TextView mSenderText;
  private ImageView mSenderImage;
  private ImageView mImage;
  private TextView mTitle;
  
  private MessageDeliveryStatusView mMessageDeliveryStatus;
  private ImageView mMessageDeliveryFailure;
  
  private ImageView mDeleteButton = null;
  private ImageView mLikeButton = null;
  
  /**
   * Set by transformToGroupMessage and read on each call to set. This class never sets it back to
   * false.
   */
  private boolean isGroup;
	

	/**
	 * Constructor
	 * @param context
	 */
	public YouTubePreview(Context context) {
		super(context);
		
		// Inflating with this view as the root attaches the layout's children here, so the
		// findViewById calls below can find them.
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.youtube_chat_item, this);
		
		
		mSenderText = (TextView) findViewById(R.id.text_sender);
        mSenderText.setTypeface(Const.UI.Fonts.BOLD, Typeface.BOLD);
        
        mSenderImage = (ImageView) findViewById(R.id.sender_image);
        
		mImage = (ImageView) findViewById(R.id.image);
		mTitle = (TextView) findViewById(R.id.title);
        mTitle.setTypeface(Const.UI.Fonts.DEFAULT);
        
		mMessageDeliveryStatus = (MessageDeliveryStatusView) findViewById(R.id.status);
		mMessageDeliveryFailure = (ImageView) findViewById(R.id.error_sending);
		
		LinearLayout actionsButtons = (LinearLayout) findViewById(R.id.chat_action_items);
		
		// The row is one screen wide while its front part is two screens wide. For example, with a
		// 1080 px screen, items_view gets a width of 1080 and item_front_view a width of 2160.
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		View mItemsView = findViewById(R.id.items_view);
		FrameLayout.LayoutParams textViewParams = (FrameLayout.LayoutParams)mItemsView.getLayoutParams();
		textViewParams.width = screenWidth;
		mItemsView.setLayoutParams(textViewParams);
		
    	View mItemFrontView = findViewById(R.id.item_front_view);
		LinearLayout.LayoutParams webPageParams = (LinearLayout.LayoutParams) mItemFrontView.getLayoutParams();
		webPageParams.width = screenWidth*2;
		mItemFrontView.setLayoutParams(webPageParams);
		
    	// A left margin of one screen width, balanced by an equal negative right margin, places
    	// the action buttons just past the first screen width of the row. With a 1080 px screen
    	// they start at x = 1080.
    	FrameLayout.LayoutParams buttonLayout = (FrameLayout.LayoutParams) actionsButtons.getLayoutParams();
    	buttonLayout.leftMargin = screenWidth;
    	buttonLayout.rightMargin = -screenWidth;
    	actionsButtons.setLayoutParams(buttonLayout);
		
		mDeleteButton = (ImageView) findViewById(R.id.delete_button);
		mLikeButton = (ImageView) findViewById(R.id.like_button);
		
		// Deletes the bound preview through onActionDelete.
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionDelete();
			}
		});
		
		// This handler only applies until set runs, because set replaces it with either the resend
		// handler or the one from resetLikeButton.
		mLikeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToastUtils.show(getContext(), getContext().getString(R.string.toast_like), Toast.LENGTH_SHORT);
			}
		});
		
		invalidate();
	}
	
	

	/**
	 * Needs mMessage to be assigned, so it is only called from set after binding. Your own
	 * messages use the app user's thumbnail URI, and other messages use the sender username's
	 * thumbnail URI.
	 */
	private void setSenderPhoto() {
	    String uri;
	    //if the current message is mine then set my sender photo
	    if (mMessage.isMe()) {
	      uri = Const.Files.APP_USER_THUMB_PHOTO_URI ;
	    }
	    //if the current message is a friend's message then set friend's sender photo
	    else {
	      String senderUsername = mMessage.getSenderUsername();
	          
	      uri = UriHelper.getUserThumbPhotoUri(senderUsername);
	    }

        // The image is cropped to a circle, and the default chat photo shows until the load
        // finishes.
        InviPicasso.get()
        .load(uri)
        .transform(new CircleTransformation())
        .fit()
        .centerCrop()
        .placeholder(R.drawable.ic_default_chat_photo)
        .into(mSenderImage);
	  }
	
	private void setSenderName() {
		if (mMessage != null) {
			String senderName ;
			if (mMessage.isMe()) {
				senderName = getResources().getString(R.string.me_text);
			}
			else {
				senderName = mMessage.getSenderDisplayName(); 
			}
			// A trailing ": " is added, so a sender name X is shown as "X: ".
			mSenderText.setText(senderName + ": ");
		}
	}
	
	/**
	 * Binds the Youtube preview object
	 */
    @Override
    public void set(PreviewDescriptor model, int position) {
        super.set(model, position);
    	
        final MessageDescriptor message = model.getMessage();
        mMessage = message;
        
        // Only group mode shows the sender photo, and it adds 5 px of left padding to the name.
        if (isGroup) {
        	mSenderImage.setVisibility(View.VISIBLE);
        	mSenderText.setPadding(5, 0, 0, 0);
        	setSenderPhoto();
		} else {
			mSenderImage.setVisibility(View.GONE);
		}
        
        setSenderName();
        
        // For a preview that is not generated, the image, its tag and the title are cleared; the
        // delivery status and resend button below are set for both.
        if (!model.isGenerated()) {
        	mImage.setImageBitmap(null);
        	mImage.setTag(null);
        	mTitle.setText("");
        } else {
        	mVideoId = model.getString("videoId");
        	// The title comes from the "videoTitle" value through getVideoTitle.
        	mTitle.setText(getVideoTitle());
        	
        	// The tag holds the thumbnail URL that was last loaded into this reused view. If the
        	// URL is the same (ignoring case), the load is skipped. A null tag, on a new view or
        	// one cleared by an ungenerated bind, never matches, so the load runs.
        	String mPreviouslyAddedContent = (String)mImage.getTag();
            if (!model.getString("videoThumbnail").equalsIgnoreCase(mPreviouslyAddedContent)) {
	            InviPicasso.get()
	                   .load(model.getString("videoThumbnail"))
	                   .fit()
	                   .centerCrop()
	                   .transform(new RoundedTransformation(getResources().getDimensionPixelSize(R.dimen.message_view_corner_radius), true))
	                   .placeholder(new ColorDrawable(AppModel.imagePlaceholderColor))
	                   .into(mImage);
	            
	            // Records the URL so that binding the same thumbnail again does not reload it.
	            mImage.setTag(model.getString("videoThumbnail"));
            }
        }
        	
        mMessageDeliveryStatus.setMessage(model.getMessage());
        	
		// When the status equals SEND_FAILED, the error icon shows and the like button becomes a
		// resend button. In every other status both are hidden and the like icon and handler are
		// restored.
		if (message.getDeliveryStatus().compareTo(MessageDescriptor.MessageDeliveryStatus.SEND_FAILED) == 0) {
			mMessageDeliveryFailure.setVisibility(View.VISIBLE);
			mLikeButton.setVisibility(View.VISIBLE);
			
			initResendButton();
		} else {
			mMessageDeliveryFailure.setVisibility(View.GONE);
			mLikeButton.setVisibility(View.GONE);
			resetLikeButton();
		}
    }

    /**
     * Prepares the view to be used in groups
     */
	@Override
	public void transformToGroupMessage() {
		isGroup = true;
	}
    
	/**
	 * sets the preview up for resending
	 */
    private void initResendButton() {
    	// Changes the like button's icon to the send icon and its click to resend.
    	InviPicasso.get()
		.load(R.drawable.ic_send)
		.into(mLikeButton);
		
	    mLikeButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				if ( mModel != null ) {
	
					// The copy is made from the model before onActionDelete removes the failed
					// preview.
					final MessageDescriptor newCopy = MessageFactory.createForwardedMessage(mModel.getMessage());
					
					// delete the failed message, then send the copy
					onActionDelete();
					
					// The Handler posts to the looper of the thread handling the click. The resend
					// runs 200 ms after the delete request has been issued.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							getChatFragment().reSendMessage(newCopy);
						}
					}, 200);
				}
	        }
	    });
    }
    
    /**
     * resets the like button
     */
    private void resetLikeButton() {
    	
		// Restores the like icon after a resend state.
		InviPicasso.get()
		.load(R.drawable.like)
		.into(mLikeButton);
		

		mLikeButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v){
		
				mLikeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ToastUtils.show(getContext(), getContext().getString(R.string.toast_like), Toast.LENGTH_SHORT);
					};
				});
				
			}
		});
    	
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
	protected void refreshActionBarState(MessageActionBar actionBar) {}

	/**
	 * Builds the video link from mVideoId. getFacebookShareLink returns this same text.
	 */
	@Override
	protected String getShareText() {
		return YouTubeInterface.getVideoUri(mVideoId);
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
		return getVideoTitle();
	}
	
	/**
	 * Reads the value that YouTubePreviewLogic.generatePreview stored under "videoTitle".
	 */
	private String getVideoTitle() {
		return mModel.getString("videoTitle");
	}
	
	@SuppressWarnings("unused")
	private String getVideoDescription() {
		return mModel.getString("videoDescription");
	}
	
	/**
	 * Shows the context menu that can be invoked by long-pressing the preview item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, AdapterView.AdapterContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, menuInfo);

		// The menu header shows the video title.
		menu.setHeaderTitle(getVideoTitle());
	}

	/**
	 * Callback that fires when the context menu is selected 
	 */
	@Override
	public void onContextMenuItemSelected(int id) {}

	/*
	 * Deletes the preview
	 */
	@Override
	protected void onActionDelete() {
		// Reached from the delete button and also from the resend click, which deletes the failed
		// preview before sending its copy.
		getChatFragment().deletePreview(mModel, true);
	}
	
	
}
