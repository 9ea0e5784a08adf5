/*
 * Shows one image full screen, fading it in on open and fading and rotating it away on close. A
 * caller passes a local URI, a remote URI and the bounds of the tapped view through start, and
 * onCreate closes the activity if either URI is missing. The first time the window gains focus,
 * the background fades in and a task loads the bitmap. The task tries the local URI, then the file
 * cache, then the memory cache. finish runs twice: the first call starts the exit animation and
 * posts a delayed second call, which really closes the activity.
 */
package com.gallerex.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.Toast;

import com.gallerex.android.R;
import com.gallerex.android.utils.Analytics;
import com.gallerex.android.utils.AnimationUtils;
import com.gallerex.android.utils.BitmapUtils;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.concurrent.AsyncTaskExecutor;
import com.gallerex.android.utils.images.cache.Cache;
import com.gallerex.android.view.widgets.ImageExplorerView;

import java.io.FileNotFoundException;

public class ImageExplorerActivity extends Activity {

	@SuppressWarnings("unused")
	private static final String TAG = "ImageExplorerActivity";

	private static final long IN_ANIMATION_TIME = 400l;
	private static final long OUT_ANIMATION_TIME = 400l;
	private static final String EXTRA_LOCAL_URI = "localUri";
	private static final String EXTRA_REMOTE_URI = "remoteUri";
	private ImageExplorerView mImageView;
	private String mImageLocalUri;
	private String mImageRemoteUri;
	/**
	 * Makes the fade-in and the load run only on the first focus gain, not each time focus comes
	 * back.
	 */
	private boolean mFirstRun = true;
	private View mBackground;
	private Rect mSourceBounds;
	/**
	 * Set by the first finish call so that the delayed second call goes straight to super.finish.
	 */
	private boolean mFinishFlagged = false;

	public static void start(Context context, String localUri,
			String remoteUri, Rect sourceBounds) {
		Intent i = new Intent(context, ImageExplorerActivity.class).putExtra(
				EXTRA_LOCAL_URI, localUri).putExtra(EXTRA_REMOTE_URI,
				remoteUri);
		i.setSourceBounds(sourceBounds);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_explorer_activity);
		mImageLocalUri = getIntent().getStringExtra(EXTRA_LOCAL_URI);
		// A missing extra ends the activity before any view is looked up, so mImageView stays null
		// and finish skips the exit animation.
		if (mImageLocalUri == null) {
			Logger.w(TAG, "Missing 'localUri' extra");
			finish();
		} else {
			mImageRemoteUri = getIntent().getStringExtra(EXTRA_REMOTE_URI);
			if (mImageRemoteUri == null) {
				Logger.w(TAG, "Missing 'remoteUri' extra");
				finish();
			} else {
				mImageView = (ImageExplorerView) findViewById(R.id.image);
				mBackground = findViewById(R.id.background);
				mSourceBounds = getIntent().getSourceBounds();
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Waiting for window focus lets the background fade and the image load start on a
			// window that is already shown.
			if (mFirstRun) {
				mFirstRun = false;

				AnimationUtils.fadeIn(mBackground, true, IN_ANIMATION_TIME);

				new ImageFileLoaderTask().execute();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.activityStop(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Logger.d(TAG, "onConfigurationChanged");
	}

	class ImageFileLoaderTask extends
			AsyncTaskExecutor.InviAsyncTask<Bitmap> {

		@Override
		protected Bitmap onExecute() {
			Bitmap bitmap = null;

			// A null or empty local URI skips the file read, and a missing file is only logged;
			// both fall through to the cache lookup.
			if (mImageLocalUri != null && mImageLocalUri.length() > 0) {
				try {
					bitmap = BitmapUtils.loadLocalBitmap(
							Uri.parse(mImageLocalUri), false, true, false);
				} catch (FileNotFoundException e) {
					Logger.e(TAG, e);
				}
			}

			if (bitmap == null) {
				// Try to get the item from the image cache.
				bitmap = Cache.fileCache.get(mImageRemoteUri);
			}

			// The bitmap, which may still be null here, goes through createConstrainedBitmap with
			// an 800 by 800 limit.
			return BitmapUtils.createConstrainedBitmap(bitmap, 800, 800);
		}

		@Override
		protected void onPostExecute(Bitmap resultBmp) {
			if (resultBmp == null) {
				// This is the last fallback, used when both earlier sources produced nothing.
				resultBmp = Cache.memoryCache.get(mImageRemoteUri);
			}

			if (resultBmp == null) {
				ToastUtils.show(ImageExplorerActivity.this,
						getString(R.string.image_open_failed), Toast.LENGTH_LONG);
				// With no image the user sees a toast, and finish still plays the exit animation
				// on the empty image view.
				finish();
			} else {
				mImageView.setImage(resultBmp);
				AnimationUtils.fadeIn(mImageView, true, IN_ANIMATION_TIME);
			}
		}
	}

	@Override
	public void finish() {
		// Without an image view (missing extras) there is nothing to animate out
		if (!mFinishFlagged && mImageView != null) {
			mFinishFlagged = true;
			// The Runnable calls finish again after OUT_ANIMATION_TIME; mFinishFlagged is true by
			// then, so that call reaches super.finish and the activity closes once the 400 ms
			// animation ends.
			mImageView.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, OUT_ANIMATION_TIME);
			AnimationSet set = new AnimationSet(true);
			AlphaAnimation alphaAni = new AlphaAnimation(1, 0);
			// The pivot is given in pixels as the view's width and height, which is its
			// bottom-right corner, so the image swings 60 degrees about that corner as it fades.
			RotateAnimation rotateAni = new RotateAnimation(0, 60,
					mImageView.getWidth(), mImageView.getHeight());
			set.addAnimation(alphaAni);
			set.addAnimation(rotateAni);
			set.setFillAfter(true);
			set.setDuration(OUT_ANIMATION_TIME);
			mImageView.startAnimation(set);
			AnimationUtils.fadeOut(mImageView, true, OUT_ANIMATION_TIME);
			// The background fades in half the time, 200 ms, so it is gone before the image.
			AnimationUtils.fadeOut(mBackground, true, OUT_ANIMATION_TIME / 2);
		} else {
			super.finish();
		}
	}
}
