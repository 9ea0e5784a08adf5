/*
 * Supplies the wide cover-photo settings to the shared photo flow of AbsSetPhotoActivity. The
 * photo is shown in a BannerImage that serves directly as the bitmap container. Crop output, the
 * local file and URI, the Facebook source and the remote endpoints are chosen by the overrides.
 * Tapping the banner gives a hint rather than an action. SetGroupCoverPhotoActivity extends this
 * class and replaces the output file and remote target.
 */
package com.gallerex.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.gallerex.android.R;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.FacebookInterface;
import com.gallerex.android.utils.IntentUtils;
import com.gallerex.android.utils.InviAccountManager;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.images.ImageLoader;
import com.gallerex.android.view.widgets.BannerImage;

import java.io.File;

public class SetCoverPhotoActivity extends AbsSetPhotoActivity {
	
	@SuppressWarnings("unused")
	private static final String	TAG	= SetCoverPhotoActivity.class.getSimpleName();
	
	private BannerImage mBannerImage;
	
	@Override
	protected void onCreate(Bundle onSavedInstanceState) {
		super.onCreate(onSavedInstanceState);
		// The lookup comes after super.onCreate because findViewById only finds the banner once
		// the layout is set.
		mBannerImage = (BannerImage) findViewById(R.id.photo);
		mBannerImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The banner itself picks nothing; it only tells the user to use a button.
				ToastUtils.show(SetCoverPhotoActivity.this, getString(R.string.press_a_button), Toast.LENGTH_LONG);
			}
		});
	}
	
	@Override
	protected ImageLoader.IBitmapContainer getUserPhotoBitmapContainer() {
		// Unlike the chat screen, no wrapper is needed, since BannerImage is itself the container.
		return (BannerImage) findViewById(R.id.photo);
	}
	
	@Override
	protected int getContentViewResId() {
		return R.layout.set_cover_photo_activity;
	}

	@Override
	protected Intent getCropImageIntent(Uri sourceImage) {
		// 720 / 288 = 2.5, the same ratio as 25 / 10, so both pairs describe one wide shape.
		return IntentUtils.getCropImageIntent(this, sourceImage, 25, 10, 720, 288, getOutputFile());
	}

	@Override
	protected File getOutputFile() {
		return Const.Files.APP_USER_COVER_PHOTO;
	}

	@Override
	protected String getFacebookPhotoUri() {
		return FacebookInterface.getInstance().getCoverPhotoUrl();
	}
	
	@Override
	protected String getPhotoUri() {
		return Const.Files.APP_USER_COVER_PHOTO_URI;
	}

	@Override
	protected boolean loadPreviousOrDefaultPhoto() {
		// The result is whatever ImageLoader reports for loading the saved cover into the banner.
		return ImageLoader.getInstance().loadAppUserCoverPhoto(getUserPhotoBitmapContainer());
	}
	
	@Override
	protected String getPhotoRemoteUri() {
		// Null while no account is active, so the photo is then kept local only.
		return InviAccountManager.getInstance().isAccountActive() ? "https://account-api.messenger.example/v3/account/coverPhoto" : null;
	}

	@Override
	protected String getBasePhotoRemoteUri() {
		return InviAccountManager.getInstance().isAccountActive() ? "https://account-api.messenger.example" : null;
	}
}
