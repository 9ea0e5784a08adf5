/*
 * Wraps the legacy Facebook SDK client in one shared instance that restores a saved session, runs
 * login, queries the Graph API and posts links or photos. init builds the instance from the token
 * and expiry stored in Settings, and getInstance returns it, so init must run first. On success,
 * authorize saves the new token and expiry back to Settings and reports the outcome to an
 * observer. Posting runs in background tasks that show a toast before and after the post. The two
 * dialog fragments ask the user to confirm, then call postToFeed or postPicture on the shared
 * instance.
 */
package com.gallerex.android.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.gallerex.android.R;
import com.gallerex.android.storage.RemoteStorage;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.concurrent.AsyncTaskExecutor;
import com.gallerex.android.utils.images.UriHelper;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInterface {

    private static final String TAG = "FacebookInterface";

    /**
     * Set only by init. It stays null until init runs, and each init call replaces it with a fresh
     * client.
     */
    private static FacebookInterface sInstance = null;
    private Facebook mFacebook;
    private Context mContext;
    /**
     * Requested on every authorize call: read access to profile and location data, plus permission
     * to publish.
     */
    private static final String[] FACEBOOK_PERMISSIONS = new String[] { "user_about_me", "friends_about_me",
    											"publish_actions",
    											"user_location", "friends_location"};


	private static final String FACEBOOK_APP_KEY = "YOUR_FACEBOOK_APP_ID";
    
    /**
     * Restores the session saved in Settings. A null token or a zero expiry is not applied, so the
     * client keeps its own default for that value.
     */
    private FacebookInterface(Context context) {
    	mContext = context;
    	mFacebook = new Facebook(FACEBOOK_APP_KEY);
    	
    	String accessToken = Settings.getFacebookAccessToken();
    	if (accessToken != null) {
    		mFacebook.setAccessToken(accessToken);
    	}
    	
    	long accessExpires = Settings.getFacebookAccessExpires();
    	if (accessExpires != 0) {
    		mFacebook.setAccessExpires(accessExpires);
    	}
    }
    
    /**
     * Must run before getInstance or either dialog's OK handler, since those use the shared
     * instance directly. The context is kept for logout and for the share toasts.
     */
    public static void init(Context context) {
    	sInstance = new FacebookInterface(context);
    }
    
    /**
     * Static and independent of init. Any exception from the app-events call is logged and
     * swallowed, so the caller carries on.
     */
    public static void publishInstallAsync(Context context) {
    	try {
    		// Publishing installation to Facebook.
        	com.facebook.AppEventsLogger.activateApp(context, FACEBOOK_APP_KEY);
    	} catch (Exception exc) {
    		Logger.e(TAG, exc);
    	}
    }
    
    public static FacebookInterface getInstance() {
    	return sInstance;
    }
    
    /**
     * Reflects whatever token and expiry were last set by the constructor, authorize,
     * setAccessToken or getCoverPhotoUrl's error path.
     */
    public boolean isAuthorized() {
    	return mFacebook.isSessionValid();
    }
    
    /**
     * Returns false instead of throwing when the SDK logout fails. This method does not touch the
     * values saved in Settings.
     */
    public boolean logout() {
    	boolean result;
    	try {
			mFacebook.logout(mContext);
			result = true;
		} catch (Exception exc) {
			Logger.e(TAG, exc);
			result = false;
		}
    	return result;
    }
    
    /**
     * Changes only the in-memory client; unlike a successful authorize, it writes nothing to
     * Settings.
     */
    public void setAccessToken(String accessToken) {
    	mFacebook.setAccessToken(accessToken);
    }
    
    /**
     * When the SDK finishes login through an activity result, the calling activity must pass that
     * result to authorizeCallback for the listener below to run.
     */
    public void authorize(Activity activity, final int requestCode, final IFacebookLoginObserver loginObserver) {
        mFacebook.authorize(activity, FACEBOOK_PERMISSIONS, requestCode, new Facebook.DialogListener() {
			
			@Override
			public void onFacebookError(FacebookError e) {
				Logger.e(TAG, e);
				loginObserver.onFacebookLoginError();
			}
			
			@Override
			public void onError(DialogError e) {
				Logger.e(TAG, e);
				loginObserver.onFacebookLoginError();
			}
			
			@Override
			public void onComplete(Bundle values) {
				Logger.d(TAG, "Connected successfully!");
				loginObserver.onFacebookLoginComplete();
				// The observer runs before the new token and expiry are written, so code in
				// onFacebookLoginComplete that reads Settings still sees the previous values.
				Settings.setFacebookSessionParams(mFacebook.getAccessToken(), mFacebook.getAccessExpires());
			}
			
			@Override
			public void onCancel() {
				Logger.d(TAG, "Facebook login cancelled");
				loginObserver.onFacebookLoginCancel();
			}
		});
    }
    
    /**
     * Hands activity results back to the SDK so a pending authorize listener can fire.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    /**
     * Asks the Graph API for the current user's cover field. It returns null when the request
     * fails, the reply is not JSON, or cover.source is missing. For example,
     * {"cover":{"source":"X"}} yields X.
     */
    public String getCoverPhotoUrl() {
    	String coverPhotoUrl = null;
        
        Bundle params = new Bundle();
        params.putString("fields", "cover");
        String response = request("me", params);
        
        if (response != null) {
        	try {
        		JSONObject responseObj = new JSONObject(response);
        		if (responseObj.has("error")) {
        			// An error reply is treated as a dead session. Clearing the in-memory token
        			// affects later requests and isAuthorized, while Settings still holds the old
        			// token.
        			mFacebook.setAccessToken(null);
        		} else {
	            	responseObj = responseObj.getJSONObject("cover");
	            	coverPhotoUrl = responseObj.getString("source");
        		}
			} catch (JSONException e) {
				Logger.e(TAG, e);
			}
        }
        
        return coverPhotoUrl;
    }
    
    public String getProfilePhotoUri() {
        // Builds the URL locally without a network call, so the link is only as usable as the
        // current in-memory token.
        return "https://graph.facebook.com/me/picture?type=large&access_token=" + mFacebook.getAccessToken();
    }
    
    /**
     * Performs the Graph GET on the calling thread. Any exception, network failures included, is
     * logged and turned into null, so callers must treat null as failure.
     */
    public String request(String graphPath, Bundle params) {
    	String response;
    	try {
			response = mFacebook.request(graphPath, params);
		} catch (Exception e) {
			Logger.e(TAG, e);
			response = null;
		}
    	
    	return response;
    }
    
    /**
     * Returns at once; the task posts in the background and reports through toasts.
     */
    public void postToFeed(String message, String link, String pictureLocalUri) {
    	new PostMessageToFeedTask(message, link, pictureLocalUri).execute();
    }
	
    public void postPicture(String pictureLocalUri, String message) {
    	new PostPictureToFeedTask(pictureLocalUri,  message).execute();
    }
    
    public interface IFacebookLoginObserver {
    	public void onFacebookLoginComplete();
    	public void onFacebookLoginCancel();
    	public void onFacebookLoginError();
    }
    
    public interface IFacebookLoginActivity {
    	public void requestFacebookLogin(IFacebookLoginObserver observer);
    }
    
	////////////////// ASYNCTASKS /////////////////////
    
    private class PostMessageToFeedTask extends AbsFacebookShareTask {
    	
    	/**
    	 * Holds only the keys whose values were non-null, so a missing message or link is left out
    	 * of the POST.
    	 */
    	private Bundle mParams;
    	
    	public PostMessageToFeedTask(String message, String link, String pictureLocalUri) {
    		super();
    		
    		mParams = new Bundle();
	    	if(message != null) {
	    		mParams.putString("message", message);
	    	}
	    	if (link != null) {
	    		mParams.putString("link", link);
	    	}
    	}
    	
    	@Override
    	protected Boolean onExecute() {
    		try {
				// Util.parseJson throws FacebookError when the reply carries an error, so a
				// rejected post returns false.
				String response = mFacebook.request("me/feed", mParams, "POST");
				
				// The raw reply is logged before parsing, so a rejected post still leaves its
				// server reply in the log.
				Logger.d(TAG, "result=" + response);
				Util.parseJson(response);
				return true;
			} catch (Exception e) {
				Logger.e(TAG, e);
				return false;
			}
		}
    	
    	@Override
		int getPreShareTextResId() {
			return R.string.facebook_share_link_notice;
		}

		@Override
		int getShareSuccessfulTextResId() {
			return R.string.facebook_share_link_successful;
		}

		@Override
		int getShareFailedTextResId() {
			return R.string.facebook_share_link_failed;
		}
    }

	private class PostPictureToFeedTask extends AbsFacebookShareTask {

		private String mPictureLocalUri;
		private String mMessage;
		
		public PostPictureToFeedTask(String pictureLocalUri, String message) {
			super();
			mPictureLocalUri = pictureLocalUri;
			mMessage = message;
		}
		
		@Override
		protected Boolean onExecute() {
			try {
				InputStream is = UriHelper.getInstance().getInputStreamForUri(mPictureLocalUri);
				
				// The array is sized from this reported size, and that size bounds how much of the
				// stream is uploaded.
				int contentSize = RemoteStorage.getInstance().getInputStreamContentSize(is, mPictureLocalUri);
				byte[] bb = new byte[contentSize];
				// A single read() may return fewer bytes than requested
				int offset = 0;
				int count;
				// With contentSize 1000, reads of 600 and 400 end the loop at offset 1000. If the
				// stream ends early, read returns -1 and the tail of bb stays zero.
				while (offset < contentSize && (count = is.read(bb, offset, contentSize - offset)) > 0) {
					offset += count;
				}
				
				Bundle bundle = new Bundle();
				// An empty caption is left out rather than sent as an empty name.
				if(mMessage != null && mMessage.length() > 0) {
					bundle.putString("name", mMessage);
				}
				bundle.putByteArray("source", bb);
				
				String response = mFacebook.request("me/photos", bundle, "POST");
				Util.parseJson(response);
				
				return true;
			} catch (Throwable t) {
				Logger.e(TAG, t);
				return false;
			}
		}
		
		@Override
		int getPreShareTextResId() {
			return R.string.facebook_share_photo_notice;
		}

		@Override
		int getShareSuccessfulTextResId() {
			return R.string.facebook_share_photo_successful;
		}

		@Override
		int getShareFailedTextResId() {
			return R.string.facebook_share_photo_failed;
		}
	}

	/**
	 * Shared toast flow for both posting tasks. Subclasses supply onExecute and three string
	 * resources: one shown before the post, and one of the other two chosen by the Boolean result.
	 * Toasts use the context of the enclosing instance.
	 */
	private abstract class AbsFacebookShareTask extends AsyncTaskExecutor.InviAsyncTask<Boolean> {
		
		@Override
		protected void onPreExecute() {
			ToastUtils.show(mContext, getPreShareTextResId(), Toast.LENGTH_SHORT);
		}
		
		@Override
		protected void onPostExecute(Boolean postedSuccessfully) {
			if (postedSuccessfully) {
				ToastUtils.show(mContext, getShareSuccessfulTextResId(), Toast.LENGTH_SHORT);
			} else {
				ToastUtils.show(mContext, getShareFailedTextResId(), Toast.LENGTH_SHORT);
			}
		}
		
		abstract int getPreShareTextResId();
		abstract int getShareSuccessfulTextResId();
		abstract int getShareFailedTextResId();
	}
	
	/**
	 * Keeps the picture URI in the fragment arguments, so it survives fragment recreation. OK
	 * posts the picture with the typed text as its caption; Cancel only closes the dialog.
	 */
	public static class ConfirmFacebookPhotoShareDialogFragment extends AbsFacebookDialogFragment {

		public static final String TAG = "ConfirmFacebookShareDialogFragment";
		
		public static final String URI = "uri";

		public static ConfirmFacebookPhotoShareDialogFragment newInstance(String imageLocalUri) {
			Bundle b = new Bundle();
			b.putString(URI, imageLocalUri);

			ConfirmFacebookPhotoShareDialogFragment f = new ConfirmFacebookPhotoShareDialogFragment();
			f.setArguments(b);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.facebook_dialog, null);

			final TextView message = (TextView) root.findViewById(R.id.message);
			final EditText userInput = (EditText) root.findViewById(R.id.user_text);

			message.setText(R.string.facebook_share_photo_confirmation_message);
			
			return getDialogBuilder()
						.setTitle(R.string.facebook_share_confirmation_title)
						.setView(root)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Reads the URI at click time from the arguments and reaches the
								// shared instance through getInstance, so init must have run.
								String imageLocalUri = getArguments().getString(URI);
								String text = userInput.getText().toString();
			
								FacebookInterface.getInstance().postPicture(imageLocalUri, text);
							}
						})
						.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
						.create();
		}
	}

	/**
	 * Prefills the editable text with the message argument. OK posts the possibly edited text with
	 * the stored link and no picture.
	 */
	public static class ConfirmFacebookLinkShareDialogFragment extends AbsFacebookDialogFragment {

		public static final String TAG = "ConfirmFacebookLinkShareDialogFragment";
		
		public static final String MESSAGE = "message";
		public static final String LINK = "link";
		
		public static ConfirmFacebookLinkShareDialogFragment newInstance(String message, String link) {
			Bundle b = new Bundle();
			b.putString(MESSAGE, message);
			b.putString(LINK, link);

			ConfirmFacebookLinkShareDialogFragment f = new ConfirmFacebookLinkShareDialogFragment();
			f.setArguments(b);

			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.facebook_dialog, null);

			final TextView message = (TextView) root.findViewById(R.id.message);
			final EditText userInput = (EditText) root.findViewById(R.id.user_text);

			message.setText(R.string.facebook_share_link_confirmation_message);
			userInput.setText(getArguments().getString(MESSAGE));
			
			return getDialogBuilder()
						.setTitle(R.string.facebook_share_confirmation_title)
						.setView(root)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The user's edited text replaces the original message argument.
								String message = userInput.getText().toString();
								final String link = getArguments().getString(LINK);
								
								FacebookInterface.getInstance().postToFeed(message, link, null);
							}
						})
						.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
						.create();
		}
	}
	
	/**
	 * Base for both confirmation dialogs. The builder is bound to the hosting activity, so it must
	 * be called while the fragment is attached.
	 */
	public static abstract class AbsFacebookDialogFragment extends DialogFragment {
		
		public AlertDialog.Builder getDialogBuilder() {
			return new AlertDialog.Builder((Context) getActivity());
		}
	}
}
