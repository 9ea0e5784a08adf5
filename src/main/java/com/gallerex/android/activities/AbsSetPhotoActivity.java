/*
 * Lets the user pick a photo from the gallery, the camera or their Facebook profile, crops it, and
 * returns its URI to the caller. Every source ends in beginCrop, which launches the subclass's
 * crop intent. The crop result sets mPhotoUri, loads it into the subclass's bitmap container,
 * uploads it through InviService when the subclass gives remote URIs, sets RESULT_OK with the URI
 * and finishes. The Facebook path authorizes first if needed, then a task downloads the profile
 * image to a fixed uncropped file before cropping. The result stays RESULT_CANCELED and Done stays
 * hidden until a photo is loaded or picked.
 */
package com.gallerex.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.gallerex.android.R;
import com.gallerex.android.control.network.NetworkStateChangedBroadcastReceiver;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.FacebookInterface;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.service.InviService;
import com.gallerex.android.utils.Analytics;
import com.gallerex.android.utils.FileUtils;
import com.gallerex.android.utils.IntentUtils;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.NetworkUtils;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.concurrent.AsyncTaskExecutor;
import com.gallerex.android.utils.images.ImageLoader;
import com.gallerex.android.utils.images.UriHelper;
import com.gallerex.android.utils.images.cache.Cache;

import java.io.File;

public abstract class AbsSetPhotoActivity extends FragmentActivity implements View.OnClickListener, FacebookInterface.IFacebookLoginObserver, ImageLoader.IOnImageLoadedListener
{
    private static final String TAG = "AbsSetPhotoActivity";
    /**
     * Bundle key for mCameraPhotoUri, saved so the camera result can still be cropped if the
     * activity is recreated while the camera app is in front.
     */
    private static final String STATE_CAMERA_PHOTO_URI = "cameraPhotoUri";
    
    /**
     * Request codes told apart in onActivityResult; the gallery, camera and Facebook paths each
     * lead to a crop request.
     */
    private static final int REQUESTCODE_PICK_IMAGE_GALLERY = 1;
    private static final int REQUESTCODE_PICK_IMAGE_CAMERA = 2;
    private static final int REQUESTCODE_CROP_IMAGE = 3;
    private static final int REQUESTCODE_FACEBOOK_LOGIN = 4;

    private Button mGalleryButton;
    private Button mCameraButton;
    private Button mFacebookButton;
    private Button mDoneButton;
    private boolean mIsCameraAvailable;

    private FacebookPhotoDownloaderTask mFacebookDownloaderTask = null;

    private String mPhotoUri;
    private ImageLoader.IBitmapContainer mUserPhoto;

    private NetworkStateChangedBroadcastReceiver mNetworkReceiver;

    /**
     * Output file URI handed to the camera app; the camera branch of onActivityResult ignores the
     * result intent and crops this file instead.
     */
    private Uri mCameraPhotoUri = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is chosen before super.onCreate and setContentView so the inflated layout uses
        // it.
        setTheme(Settings.isWhiteTheme() ? R.style.Theme_Default_NoActionBar : R.style.Theme_Black_NoActionBar);
        super.onCreate(savedInstanceState);
        Analytics.onCreate(this);
        if (savedInstanceState != null)
        {
            mCameraPhotoUri = savedInstanceState.getParcelable(STATE_CAMERA_PHOTO_URI);
        }

        setContentView(getContentViewResId());

        // A button missing from a subclass layout comes back null and gets no listener.
        mGalleryButton = findAndRegisterButton(R.id.button_gallery);

        mCameraButton = findAndRegisterButton(R.id.button_camera);

        mFacebookButton = findAndRegisterButton(R.id.button_facebook);

        mDoneButton = findAndRegisterButton(R.id.button_done);
        
        mUserPhoto = getUserPhotoBitmapContainer();
        mPhotoUri = getPhotoUri();
        // A subclass must supply a photo URI; without one the activity fails at creation.
        if (mPhotoUri == null)
        {
            throw new IllegalStateException("photo uri is null");
        }
        
        ImageLoader imageLoader = ImageLoader.getInstance();
        boolean enableDoneButton = false;
        // A failure loading the previous or default photo is only logged. The finally block still
        // sets the Done state and, for a non-local URI, asks the ImageLoader to refresh from
        // remote storage with this activity as listener, so onImageLoaded can enable Done later.
        try
        {
            enableDoneButton = loadPreviousOrDefaultPhoto();
        }
        catch (Throwable e)
        {
            Logger.e(TAG, e);
        }
        finally 
        {
            // Enable the "Done" button only if a photo was loaded
            setDoneButtonStateEnabled(enableDoneButton);
            
            // Refresh from remote storage only if photo uri is not local
            if (!UriHelper.getInstance().isLocal(mPhotoUri))
            {
                imageLoader.refreshFromRemoteStorage(mPhotoUri,
                        mUserPhoto, this);
            }
        }
        
        // Default result until a photo exists; onImageLoaded, the crop result and the Done button
        // replace it with RESULT_OK and the URI.
        setResult(RESULT_CANCELED);

        // Register a broadcast receiver to listen on network state changes
        mNetworkReceiver = new NetworkStateChangedBroadcastReceiver()
        {
            @Override
            public Activity getActivity()
            {
                return AbsSetPhotoActivity.this;
            }
        };
        // Unregistered in onDestroy.
        registerReceiver(mNetworkReceiver, new IntentFilter(".NETWORK_STATE"));

        // Checked once at creation; onButtonCamera reads only this flag.
        mIsCameraAvailable = IntentUtils.isCameraIntentAvailable();
    }

    protected abstract int getContentViewResId();

    protected void onPhotoSelected(String photoUri)
    {
    }

    /**
     * @return the photo's remote uri or <code>null</code> if the photo shouldn't
     *         be uploaded.
     */
    protected abstract String getPhotoRemoteUri();

    /**
     * @return the container the user photo is loaded into
     */
    protected abstract ImageLoader.IBitmapContainer getUserPhotoBitmapContainer();

    protected abstract String getFacebookPhotoUri();
    protected abstract boolean loadPreviousOrDefaultPhoto();
    protected abstract String getPhotoUri();
    protected abstract Intent getCropImageIntent(Uri fromPhotoUri);
    protected abstract File getOutputFile();
    protected abstract String getBasePhotoRemoteUri();

    protected Button findAndRegisterButton(int id)
    {
        Button button = (Button) findViewById(id);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        return button;
    }

    /**
     * Hidden with GONE rather than disabled, so the button takes no space until a photo exists.
     */
    private void setDoneButtonStateEnabled(boolean enabled)
    {
        mDoneButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onImageLoaded(String uid, Bitmap bitmap)
    {
        // Called for the remote refresh started in onCreate; a loaded image makes the current URI
        // the activity result.
        setDoneButtonStateEnabled(true);
        setResult(RESULT_OK, new Intent()
                .putExtra(IntentConsts.EXTRA_URI, mPhotoUri));
    }

    @Override
    public void onNoImageLoaded(String uid)
    {
        // Do nothing...
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        super.onActivityResult(requestCode, resultCode, result);
        
        // A cancelled or failed step, including a cancelled crop, leaves the previous result and
        // URI unchanged.
        if (resultCode != RESULT_OK)
            return;
        
        switch (requestCode)
        {
            case REQUESTCODE_PICK_IMAGE_GALLERY:
                if (result != null && result.getData() != null)
                {
                    beginCrop(result.getData());
                }
                break;

            case REQUESTCODE_PICK_IMAGE_CAMERA:
                beginCrop(mCameraPhotoUri);
                break;

            case REQUESTCODE_CROP_IMAGE:
                // The crop result carries the new photo URI in its action string.
                mPhotoUri = result.getAction();
                
                ImageLoader.getInstance().loadImage(mPhotoUri, mUserPhoto, false, false, null);
                String photoRemoteUri = getPhotoRemoteUri();
                String photoBaseRemoteUri = getBasePhotoRemoteUri();
                // The upload runs only when both remote URIs are non-null; returning null from
                // getPhotoRemoteUri keeps the photo local.
                if (photoRemoteUri != null && photoBaseRemoteUri != null)
                    InviService.uploadPhoto(this, photoRemoteUri, photoBaseRemoteUri, getOutputFile());
                setResult(RESULT_OK, new Intent().putExtra(IntentConsts.EXTRA_URI, mPhotoUri));
                setDoneButtonStateEnabled(true);
                
                onPhotoSelected(mPhotoUri);
                
                // A successful crop closes the screen at once, so Done matters only for a photo
                // loaded at start.
                finish();
                break;
                
            case REQUESTCODE_FACEBOOK_LOGIN:
                // The login result goes to FacebookInterface; this activity was passed as its
                // observer in onButtonFacebook.
                FacebookInterface.getInstance().authorizeCallback(requestCode, resultCode, result);
                break;
                
            default:
                break;
        }
    }
    
    @Override
    public void finish()
    {
        super.finish();
        
        overridePendingTransition(R.anim.hold, R.anim.fade_out_fast);
    }

    @Override
    public final void onClick(View button)
    {
        int id = button.getId();
        switch (id)
        {
            case R.id.button_done:
                onButtonDone();
                break;

            case R.id.button_gallery:
                onButtonGallery();
                break;

            case R.id.button_camera:
                onButtonCamera();
                break;

            case R.id.button_facebook:
                onButtonFacebook();
                break;

            default:
                onButtonClick(id);
                break;
        }
    }

    private void onButtonDone()
    {
        setResult(RESULT_OK, new Intent().putExtra(IntentConsts.EXTRA_URI, mPhotoUri));
        finish();
    }

    private void onButtonFacebook()
    {
        // First check if we're already connected and simply set the user photo
        if (FacebookInterface.getInstance().isAuthorized())
        {
            downloadFacebookPhoto();
        }
        else
        {
            FacebookInterface.getInstance().authorize(this, REQUESTCODE_FACEBOOK_LOGIN, this);
        }
    }

    private void onButtonGallery()
    {
        startActivityForResult(IntentUtils.getPickImageIntent(), REQUESTCODE_PICK_IMAGE_GALLERY);
    }

    private void onButtonCamera()
    {
        // The output file is created before launching the camera; if that throws, a toast is shown
        // and nothing is launched.
        if (mIsCameraAvailable)
        {
            // We first need to create a file to use with the intent
            try
            {
                final File file = FileUtils.createImageFile();
                mCameraPhotoUri = Uri.fromFile(file);
                
                startActivityForResult(IntentUtils.getCameraCaptureIntent(mCameraPhotoUri), REQUESTCODE_PICK_IMAGE_CAMERA);
            }
            catch (Throwable e)
            {
                ToastUtils.show(this, getString(R.string.failed_create_file_camera), Toast.LENGTH_LONG);
                Logger.e(TAG, e);
            }
        }
        else
            ToastUtils.show(this, getString(R.string.camera_not_available), Toast.LENGTH_LONG);
    }

    protected void onButtonClick(int buttonId)
    {
        //Do nothing here...
    }
    
    /**
     * Evicts the current photo URI from the memory cache so a later load under that URI reads the
     * new image instead of the cached bitmap.
     */
    protected void beginCrop(Uri fromImage)
    {
        // Make sure to clear cache of the original user photo
        Cache.memoryCache.delete(mPhotoUri);

        Intent cropImageIntent = getCropImageIntent(fromImage);
        startActivityForResult(cropImageIntent, REQUESTCODE_CROP_IMAGE);
    }

    /**
     * Same folder and file name the Facebook task writes to, so the two must stay in step.
     */
    private Uri getUncroppedPhotoUri()
    {
        return Uri.fromFile(new File(Const.Folders.UNCROPPED, "uncroppedPhoto.png"));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Analytics.activityPause(this);

        // Leaving the screen cancels a running Facebook download; the next tap starts a fresh one.
        if (mFacebookDownloaderTask != null)
        {
            mFacebookDownloaderTask.cancel();
            mFacebookDownloaderTask = null;
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved even when null; onCreate restores it with getParcelable.
        outState.putParcelable(STATE_CAMERA_PHOTO_URI, mCameraPhotoUri);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Analytics.activityResume(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Analytics.activityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Analytics.activityStop(this);
    }

    private void downloadFacebookPhoto()
    {
        // At most one download runs at a time; the field is cleared in dismissDialog and in
        // onPause.
        if (mFacebookDownloaderTask == null)
        {
            mFacebookDownloaderTask = new FacebookPhotoDownloaderTask();
            mFacebookDownloaderTask.execute();
        }
    }

    @Override
    public void onFacebookLoginComplete()
    {
        ToastUtils.show(this, getString(R.string.login_success), Toast.LENGTH_LONG);
        downloadFacebookPhoto();
    }

    @Override
    public void onFacebookLoginError()
    {
        ToastUtils.show(this, getString(R.string.login_failed), Toast.LENGTH_LONG);
    }

    @Override
    public void onFacebookLoginCancel()
    {
        ToastUtils.show(this, getString(R.string.login_cancelled), Toast.LENGTH_LONG);
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mNetworkReceiver);

        super.onDestroy();
    }

    /**
     * Downloads the Facebook profile photo, saves it as the uncropped file and sends it to
     * cropping, with a cancelable progress dialog shown meanwhile.
     */
    private class FacebookPhotoDownloaderTask extends AsyncTaskExecutor.InviAsyncTask<Uri>
    {
        private FacebookProgressDialogFragment mProgressDialog;

        @Override
        protected void onPreExecute()
        {
            mProgressDialog = new FacebookProgressDialogFragment();
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the dialog also cancels the task.
                    FacebookPhotoDownloaderTask.this.cancel();
                }
            });
            mProgressDialog.show(getSupportFragmentManager(), FacebookProgressDialogFragment.TAG);
        }

        @Override
        public Uri onExecute()
        {
            Uri uri = null;

            // A null Facebook URI from the subclass gives a null result, which onPostExecute
            // reports as an access error.
            String facebookPhoto = getFacebookPhotoUri();
            if (facebookPhoto != null)
            {
                Bitmap bitmap = NetworkUtils.downloadImage(facebookPhoto, false);
                FileUtils.saveImage(Const.Folders.UNCROPPED, "uncroppedPhoto.png", bitmap, false);
                uri = getUncroppedPhotoUri();
            }

            return uri;
        }

        @Override
        protected void onPostExecute(Uri uri)
        {
            if (uri != null)
            {
                // Prompt user to crop the image
                beginCrop(uri);
            }
            else
            {
                ToastUtils.show(AbsSetPhotoActivity.this, getString(R.string.facebook_access_error), Toast.LENGTH_LONG);
            }

            dismissDialog();
        }

        @Override
        protected void onFinish()
        {
            dismissDialog();
        }
        
        /**
         * Called from both onPostExecute and onFinish; it also clears the activity's task field so
         * a later tap can start another download.
         */
        private void dismissDialog()
        {
            mProgressDialog.dismiss();
            mFacebookDownloaderTask = null;
        }
    }

    public static class FacebookProgressDialogFragment extends DialogFragment
    {
        public static final String TAG = "FacebookProgressDialogFragment";

        private DialogInterface.OnCancelListener mCancelListener;

        public FacebookProgressDialogFragment()
        {
            // The retained instance keeps the cancel listener field across configuration changes.
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final String message = getResources().getString(R.string.downloading_facebook_photo);

            // Indeterminate progress with an empty title; cancelable so the back key can abort the
            // download through mCancelListener.
            ProgressDialog dialog = ProgressDialog.show(getActivity(), "", message, true);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(mCancelListener);

            return dialog;
        }

        /**
         * Must be set before the dialog is created, since onCreateDialog reads the listener only
         * then.
         */
        public void setOnCancelListener(DialogInterface.OnCancelListener listener)
        {
            mCancelListener = listener;
        }
    }
}
