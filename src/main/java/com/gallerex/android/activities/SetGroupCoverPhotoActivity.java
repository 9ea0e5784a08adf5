/*
 * Reuses the cover-photo screen for a group. It retitles the screen, writes the crop to a
 * timestamped file of its own and offers no remote upload. A chosen photo is also prefetched at
 * the default size.
 */
package com.gallerex.android.activities;

import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.utils.InviPicasso;

import java.io.File;

public class SetGroupCoverPhotoActivity extends SetCoverPhotoActivity {

	private String filePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.title)).setText(R.string.set_cover_photo_title_group);
		// Built once per creation, so every getOutputFile call in this instance points at the same
		// file; a new instance gets a new timestamped name.
		filePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), String.format("local_group_%s.jpg", System.currentTimeMillis())).getAbsolutePath();
	}
	
	@Override
	protected String getPhotoRemoteUri() {
		// Null so a group cover is never sent to the account endpoint that the parent class would
		// use.
		return null;
	}
	
	@Override
	protected File getOutputFile() {
		return new File(filePath);
	}
	
	@Override
	protected void onPhotoSelected(String photoUri) {
		super.onPhotoSelected(photoUri);
		// fetch() only warms the image cache at the default size; nothing is displayed here.
		InviPicasso.get().load(photoUri).resize(MainNavigationActivity.mDefaultWidth, MainNavigationActivity.mDefaultHeight).centerCrop().fetch();
	}
}
