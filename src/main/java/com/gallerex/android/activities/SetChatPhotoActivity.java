/*
 * Supplies the square chat-photo settings to the shared photo flow of AbsSetPhotoActivity, whose
 * hooks this class overrides: the view that shows the photo, the layout, the crop request, the
 * local output file and its URI, and the remote endpoints. The remote endpoints exist only while
 * an account is active. The local file and URI come from the app user thumbnail constants.
 */
package com.gallerex.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.FacebookInterface;
import com.gallerex.android.utils.IntentUtils;
import com.gallerex.android.utils.InviAccountManager;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.images.ImageLoader;
import com.gallerex.android.utils.images.ImageViewWrapper;

import java.io.File;

public class SetChatPhotoActivity extends AbsSetPhotoActivity {
	
	@SuppressWarnings("unused")
	private static final String	TAG	= "SetChatActivityPhoto";
	
	@Override
	protected ImageLoader.IBitmapContainer getUserPhotoBitmapContainer() {
		// A new wrapper is built on every call, but each one wraps the same R.id.photo view.
		ImageView userPhoto = (ImageView) findViewById(R.id.photo);
		return new ImageViewWrapper(userPhoto);
	}
	
	@Override
	protected int getContentViewResId() {
		return R.layout.set_chat_photo_activity;
	}

	@Override
	protected Intent getCropImageIntent(Uri sourceImage) {
		// Passes 1, 1 and 96, 96; the two pairs share one ratio, a square, like the cover screen's
		// 25, 10 and 720, 288.
		return IntentUtils.getCropImageIntent(this, sourceImage, 1, 1, 96, 96, getOutputFile());
	}

	@Override
	protected File getOutputFile() {
		return Const.Files.APP_USER_THUMB_PHOTO;
	}

	@Override
	protected String getFacebookPhotoUri() {
		return FacebookInterface.getInstance().getProfilePhotoUri();
	}
	
	@Override
	protected String getPhotoUri() {
		return Const.Files.APP_USER_THUMB_PHOTO_URI;
	}

	@Override
	protected String getPhotoRemoteUri() {
		// Null while no account is active, so no remote target is offered then.
		return InviAccountManager.getInstance().isAccountActive() ? "https://account-api.messenger.example/v3/account/chatPhoto" : null;
	}

	@Override
	protected String getBasePhotoRemoteUri() {
		return InviAccountManager.getInstance().isAccountActive() ? "https://account-api.messenger.example" : null;
	}

	@Override
	protected boolean loadPreviousOrDefaultPhoto() {
		// Checked before loading, so the result reports whether a saved thumbnail file exists,
		// while the view is filled with the app thumbnail in either case.
		boolean result = Const.Files.APP_USER_THUMB_PHOTO.exists();
		// The cast holds only because getUserPhotoBitmapContainer here always returns an
		// ImageViewWrapper.
		InviPicasso.load(InviApplication.getInstance().getThumbPhoto())
			.fit().centerCrop().into(((ImageViewWrapper) getUserPhotoBitmapContainer()).getImageView());
		return result;
	}

}
