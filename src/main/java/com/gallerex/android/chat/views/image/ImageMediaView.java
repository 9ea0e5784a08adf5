/*
 * Wraps one image URI and an optional message descriptor in a lazily created InviImageFragment
 * that displays and shares the image. The outer object keeps the fragment so it can forward
 * full-screen changes and expose its ImageView as the shadow view. The fragment defers loading
 * while MediaController is animating and loads on the media-viewer-opened broadcast instead. A
 * long press shares the image, creating a descriptor if none was passed in.
 */
package com.gallerex.android.chat.views.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.MediaController;
import com.gallerex.android.chat.views.IMediaView;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.chat.MediaViewFactory;

import org.apache.commons.lang3.StringUtils;

public class ImageMediaView implements IMediaView {

    private String mUri = null;
    private MessageDescriptor mMessage;

    private InviImageFragment mInviImageFragment;

    public ImageMediaView(String uri, MessageDescriptor message) {
        this.mUri = uri;
        this.mMessage = message;
    }

    @Override
    public void onShow(MediaController mediaContainer) {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void setFullScreen(boolean isFullScreen) {
        // Before getFragment has created the fragment, the full-screen change is dropped.
        if (mInviImageFragment != null) {
            mInviImageFragment.setFullScreen(isFullScreen);
        }
    }

    @Override
    public boolean isHandlingScreenOrientation() {
        return true;
    }

    @Override
    public Fragment getFragment() {
        if (mInviImageFragment == null) {
            // The URI and descriptor travel in the fragment's arguments, which onCreate reads back
            // under the same keys.
            Bundle args = new Bundle();
            args.putString("uri", mUri);
            args.putParcelable("message", mMessage);

            mInviImageFragment = new InviImageFragment();
            mInviImageFragment.setArguments(args);
        }

        return mInviImageFragment;
    }

    @Override
    public int getType() {
        return MediaViewFactory.MediaViewType.TYPE_IMAGE;
    }

    @Override
    public boolean canVerticalScroll() {
        return true;
    }

    @Override
    public boolean canShowEducation() {
        return true;
    }

    @Override
    public String getAnalyticsEventByType() {
        return "image";
    }

    @Override
    public View getShadowView() {
        // Returns null until the fragment has been created, and also until its view has been
        // inflated.
        return mInviImageFragment == null ? null : mInviImageFragment.mImageView;
    }

    public static class InviImageFragment extends Fragment {

        private static final String TAG = "InviImageFragment";
        private boolean mIsFullScreen;

        public ImageView mImageView;
        private String mUri;
        private MessageDescriptor mMessage;
        private BroadcastReceiver mediaViewOpenReceiver;
        /**
         * Holds a URI only while a load is deferred. It is cleared once the broadcast has loaded
         * the image.
         */
        private String mPendingLoadUri;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            mUri = args.getString("uri");
            mMessage = args.getParcelable("message");

            // register receiver to load the image into view after "upward slide" animation has finished
            mediaViewOpenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast with nothing pending, or arriving after an immediate load, does
                    // nothing.
                    if (StringUtils.isNotBlank(mPendingLoadUri)) {
                        loadPhoto(mPendingLoadUri);
                        mPendingLoadUri = null;
                    }
                }
            };

            // Registered on the activity, so it must be unregistered in onDestroy against the same
            // activity.
            getActivity().registerReceiver(mediaViewOpenReceiver, new IntentFilter(IntentConsts.ACTION_MEDIA_VIEWER_OPENED));
        }

        @Override
        public void onDestroy() {
            getActivity().unregisterReceiver(mediaViewOpenReceiver);
            super.onDestroy();
        }

        private void setFullScreen(boolean fs) {
            mIsFullScreen = fs;
            if (mIsFullScreen) {
                initPinchToZoom();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.image_media_view, null, false);
            mImageView = (ImageView) v.findViewById(R.id.image_view);

            if (mUri != null && mUri.startsWith("/")) {
                mUri = "file://" + mUri;
            }

            // load image only when "upward slide" animation is not happening
            if (MediaController.isAnimating()) {
                mPendingLoadUri = mUri;
            } else {
                loadPhoto(mUri);
            }

            mImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    boolean isForwarded = false;
                    // With no descriptor, the image is shared as a new picture message. With one
                    // from an existing message, it is shared as forwarded.
                    if (mMessage == null) {
                        // no descriptor was passed in, so we create one for this image
                        mMessage = MessageFactory.newPictureMessage(mUri, null, null);
                        mMessage.setLocalTransientId(System.currentTimeMillis());
                    } else {
                        isForwarded = true;
                        // image was opened from an existing message, so we already have a descriptor for it
                    }
                    MainNavigationActivity a = (MainNavigationActivity) getActivity();
                    a.getChatMediaController().shareMessage(mMessage, isForwarded);
                    return true;
                }
            });
            return v;
        }

        private void initPinchToZoom() {
        }

        private void loadPhoto(String uri) {
            // fit and centerInside scale the whole image to the view's size without cropping, and
            // noFade shows it without a fade-in.
            InviPicasso.get()
                    .load(uri)
                    .centerInside()
                    .fit()
                    .noFade()
                    .into(mImageView);

            // Cancels the shared slide animation after each load is started.
            MediaController.slideAnimator.cancel();
        }
    }
}
