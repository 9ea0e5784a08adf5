/*
 * Receives share intents and forwards them to the main screen. It holds no UI and always finishes.
 * Without a stored user name it opens the splash screen instead. An image share passes on its
 * stream URI as a string. A text share passes on its text only when that text is a valid URL.
 */
package com.gallerex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;

import org.apache.commons.lang3.StringUtils;

public class SharingActivity extends Activity {
	
	private static final String MIMETYPE_IMAGE = "image/";
	private static final String MIMETYPE_TEXT = "text/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String username = Settings.getUserName();
		// No stored user name means setup is not done, so any shared content is dropped and the
		// splash screen opens.
		if (StringUtils.isBlank(username)) {
			startActivity(new Intent(this, InviSplashActivity.class));
		} else {
			Intent intent = getIntent();
			String action = intent.getAction();
			String mimeType = intent.getType();
			
			// CLEAR_TOP brings an existing main screen forward instead of stacking a new one.
			Intent mainIntent = new Intent(this, MainNavigationActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			if (Intent.ACTION_SEND.equals(action)) {
				// containsIgnoreCase returns false for a null type, so a type-less share falls
				// through to a plain launch.
				if (StringUtils.containsIgnoreCase(mimeType, MIMETYPE_IMAGE)) {
					Parcelable imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (imageUri != null) {
						mainIntent.putExtra(IntentConsts.EXTRA_SHARE_URI, imageUri.toString());
					}
				} else if (StringUtils.containsIgnoreCase(mimeType, MIMETYPE_TEXT)) {
					String text = intent.getStringExtra(Intent.EXTRA_TEXT);
					// Non-URL text calls finish() but does not return, so the main screen below
					// still opens, just without a share extra.
					if (StringUtils.isNotBlank(text) && URLUtil.isValidUrl(text)) {
						mainIntent.putExtra(IntentConsts.EXTRA_SHARE_WEB_URI, Uri.parse(text));
					} else {
						finish();
					}
				}
			}
			
			startActivity(mainIntent);
		}
		// Runs on every path; this activity only routes and never stays visible.
		finish();
	}
}
