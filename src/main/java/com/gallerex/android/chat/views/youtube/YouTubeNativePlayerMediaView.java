/*
 * Wraps one YouTube video id, and optionally its chat message, as a media view whose fragment is a
 * native player. The constructor starts loading a screen-wide 16:9 thumbnail through Picasso, and
 * the bitmap lands in mThumbnail when the load completes. getThumbnail therefore returns null
 * until then, or for good if the load fails. Every getFragment call builds a new
 * YouTubeWrapperFragment for the same id, while the remaining callbacks only log or do nothing.
 */
package com.gallerex.android.chat.views.youtube;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.gallerex.android.InviApplication;
import com.gallerex.android.chat.MediaController;
import com.gallerex.android.chat.views.IMediaView;
import com.gallerex.android.contentproviders.youtube.YouTubeInterface;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.chat.MediaViewFactory;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Media View for all YouTube IFrame media, which opens a native YouTube Player
 * Fragment.
 *
 */
public class YouTubeNativePlayerMediaView implements IMediaView {

    private static final String TAG = "YouTubeNativePlayerMediaView";

    private YouTubeWrapperFragment mPlayerFragment;

    private String mVideoId;

    private Bitmap mThumbnail;
    /**
     * Kept in a field because Picasso holds targets only weakly; without this reference the
     * callback could be collected before the bitmap arrives.
     */
    private Target mTarget;

    private MessageDescriptor mMessage;

    /**
     * The position of the player in the current movie
     */
    private int mCurrentTimeInMillis = -1;

    public YouTubeNativePlayerMediaView(String videoId, MessageDescriptor message) {
        Log.d(TAG, "YouTubeMediaView Constructor for video with id " + videoId);
        mVideoId = videoId;
        mMessage = message;
        loadThumbnail();
    }

    public MessageDescriptor getMessage() {
        return mMessage;
    }

    public String getVideoId() {
        return mVideoId;
    }

    @Override
    public String getAnalyticsEventByType() {
        return "youtube";
    }

    @Override
    public void onShow(MediaController mediaPlayerContainer) {
        Log.d(TAG, "Showing YouTube with videoId " + mVideoId);
    }

    @Override
    public void onHide() {
        // NO OP
    }

    @Override
    public void onPause() {
        // NO OP
    }

    @Override
    public void setFullScreen(boolean isFullScreen) {
        // NO OP
    }

    @Override
    public boolean isHandlingScreenOrientation() {
        return true;
    }

    @Override
    public Fragment getFragment() {
        Log.d(TAG, "getFragment for video with id" + mVideoId);
        // Each call replaces the earlier fragment reference with a fresh fragment.
        mPlayerFragment = YouTubeWrapperFragment.newInstance(InviApplication.getInstance(), mVideoId);
        return mPlayerFragment;
    }

    @Override
    public int getType() {
        return MediaViewFactory.MediaViewType.TYPE_YOUTUBE;
    }

    @Override
    public View getShadowView() {
        return null;
    }

    @Override
    public boolean canShowEducation() {
        return true;
    }

    @Override
    public boolean canVerticalScroll() {
        return false;
    }

    private void loadThumbnail() {
        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics();
        int width = metrics.widthPixels;
        // Height keeps a 16:9 ratio to the screen width; for a 1080-pixel width it is 1080 * 9 /
        // 16 = 607 after integer division.
        int height = ((width * 9) / 16);
        String videoThumbnailUri = YouTubeInterface.getVideoThumbnailUri(mVideoId);
        Log.d(TAG, "Loading thumbnail into Bitmap for url " + videoThumbnailUri);
        mTarget = new Target() {

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.d(TAG, "Thumbnail Bitmap loaded successfully for video with id " + mVideoId);
                // Set from Picasso's callback; readers see null until this runs, and null remains
                // if onBitmapFailed fires instead.
                mThumbnail = bitmap;
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.d(TAG, "Thumbnail Bitmap loading failed!");
            }

        };
        // centerCrop after resize fills the exact width-by-height box, trimming whichever side
        // overflows.
        InviPicasso.get().load(Uri.parse(videoThumbnailUri)).resize(width, height).centerCrop().into(mTarget);
    }

    public Bitmap getThumbnail() {
        return mThumbnail;
    }

}
