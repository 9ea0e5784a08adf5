package com.gallerex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.gallerex.android.utils.IntentUtils;

/**
 * Shown instead of the app once the server has rejected this version. Tapping the text opens
 * the app's store page to update.
 */
public class ObsoleteVersionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText("This version is no longer supported. Tap here to update.");
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
				if (IntentUtils.resolveIntent(intent)) {
					startActivity(intent);
				}
			}
		});
		setContentView(text);
	}
}
