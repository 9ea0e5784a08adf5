/*
 * Runs a camera preview on the media menu's second page, index 1. The page reports being shown and
 * hidden to CameraFragment, and the fragment's resume, pause and surface callbacks feed the same
 * check, updateCamera. That check opens the back camera once all its conditions hold and releases
 * it as soon as one fails. A tap on the preview takes a JPEG, and onPictureTaken saves it as a
 * file and hands its path to the chat MediaController to show in a camera-image view.
 */
package com.gallerex.android.chat.views.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.MediaController;
import com.gallerex.android.chat.MediaViewFactory;
import com.gallerex.android.chat.views.addmenu.AppMediaView;
import com.gallerex.android.utils.FileUtils;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.camera.CameraUtils;

import java.io.File;

/**
 * Camera page of the media menu. The back camera's preview runs while the page is shown; a tap
 * takes a photo, saves it to the album folder and opens it in the viewer, from where it can be
 * shared into the chat.
 */
public class CameraMediaView extends AppMediaView {

	private static final String TAG = "CameraMediaView";

	private CameraFragment mCameraFragment;

	@Override
	public int getAppPosition() {
		return 1;
	}

	@Override
	public int getType() {
		return MediaViewFactory.MediaViewType.TYPE_CAMERA;
	}

	@Override
	public Fragment getFragment() {
		if (mCameraFragment == null) {
			mCameraFragment = new CameraFragment();
		}
		return mCameraFragment;
	}

	@Override
	public void onShow(MediaController mediaController) {
		// Creates the fragment if needed, so setShown never meets a null field.
		getFragment();
		mCameraFragment.setShown(true);
	}

	@Override
	public void onHide() {
		if (mCameraFragment != null) {
			mCameraFragment.setShown(false);
		}
	}

	@Override
	public void onPause() {
		// Pausing the page is treated as hiding it, so the camera is released.
		onHide();
	}

	@Override
	public View getShadowView() {
		return null;
	}

	@Override
	public void setFullScreen(boolean fullScreen) {
	}

	@Override
	public boolean isHandlingScreenOrientation() {
		return true;
	}

	@Override
	public boolean canShowEducation() {
		return false;
	}

	@Override
	public boolean canVerticalScroll() {
		return false;
	}

	@Override
	public String getAnalyticsEventByType() {
		return "media_viewer_launch_camera";
	}

	/**
	 * Holds the camera only while the page is shown, the fragment resumed and its surface alive.
	 */
	public static class CameraFragment extends Fragment implements SurfaceHolder.Callback, View.OnClickListener,
			Camera.PictureCallback {

		private SurfaceHolder mHolder;
		/**
		 * Set only by setShown; it is one of the three conditions for holding the camera.
		 */
		private boolean mShown;
		private Camera mCamera;
		/**
		 * True from takePicture until the callback or a release, so extra taps are ignored in the
		 * meantime.
		 */
		private boolean mTakingPicture;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			SurfaceView preview = new SurfaceView(getActivity());
			preview.getHolder().addCallback(this);
			preview.setOnClickListener(this);
			return preview;
		}

		@Override
		public void onResume() {
			super.onResume();
			updateCamera();
		}

		@Override
		public void onPause() {
			super.onPause();
			updateCamera();
		}

		void setShown(boolean shown) {
			mShown = shown;
			updateCamera();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mHolder = holder;
			updateCamera();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mHolder = null;
			updateCamera();
		}

		private void updateCamera() {
			// Each caller changes one input and re-runs this check; opening when already open, or
			// releasing when already released, does nothing.
			boolean run = mShown && mHolder != null && isResumed();
			if (run && mCamera == null) {
				int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
				mCamera = CameraUtils.getInstance().openCamera(rotation, Camera.CameraInfo.CAMERA_FACING_BACK);
				if (mCamera == null) {
					ToastUtils.show(getActivity(), getString(R.string.camera_not_available), Toast.LENGTH_LONG);
					// mCamera stays null, so the next call that finds run true tries again and
					// shows the toast again.
					return;
				}
				try {
					// The photo is turned like the preview.
					Camera.Parameters params = mCamera.getParameters();
					params.setRotation(CameraUtils.getInstance().getDegreesByOrientation(rotation));
					mCamera.setParameters(params);
					mCamera.setPreviewDisplay(mHolder);
					mCamera.startPreview();
				} catch (Exception e) {
					// A failed preview setup is only logged; mCamera stays set and is still
					// released later.
					Logger.e(TAG, e);
				}
			} else if (!run && mCamera != null) {
				CameraUtils.getInstance().releaseCamera();
				mCamera = null;
				// Reset so that the next opened camera accepts taps.
				mTakingPicture = false;
			}
		}

		@Override
		public void onClick(View preview) {
			// With no camera the page is not running, so taps do nothing.
			if (mCamera != null && !mTakingPicture) {
				mTakingPicture = true;
				mCamera.takePicture(null, null, this);
			}
		}

		@Override
		public void onPictureTaken(byte[] jpeg, Camera camera) {
			// Cleared first so that a later tap works whatever happens below.
			mTakingPicture = false;
			try {
				File photo = FileUtils.createImageFile(jpeg);
				((MainNavigationActivity) getActivity()).getChatMediaController().openMediaViewWithNonMessageViews(
						MediaViewFactory.createRichMediaView(MediaViewFactory.MediaViewType.TYPE_CAMERA_IMAGE, null,
								photo.getAbsolutePath()));
			} catch (Exception e) {
				Logger.e(TAG, e);
				ToastUtils.show(getActivity(), getString(R.string.failed_create_file_camera), Toast.LENGTH_LONG);
				// The preview stops when a picture is taken, so it is restarted to keep the page
				// usable after a failure.
				camera.startPreview();
			}
		}
	}
}
