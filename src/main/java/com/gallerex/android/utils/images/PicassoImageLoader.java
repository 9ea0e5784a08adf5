/*
 * Loads a photo into an ImageView through the shared Picasso instance, from a path, a URI or a
 * resource id, and reports the outcome to an optional listener. Each view's tag records what was
 * last requested, so a repeat request for the same source starts no new load. A singleton helper
 * hands out cover photo asset URIs in rotation, starting at a random point.
 */
package com.gallerex.android.utils.images;

import android.widget.ImageView;

import com.gallerex.android.InviApplication;
import com.gallerex.android.utils.DateUtils;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.Logger;
import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class PicassoImageLoader {

    /**
     * Does nothing, and leaves the tag unchanged, when photoUri is null.
     */
    public static void loadPhoto(final String photoUri, final ImageView mPhoto, Size size, final IOnPicassoImageLoaderListener listener) {

        String uri = null;

        if (photoUri != null) {
            uri = photoUri.replace("file://", "");
            Object tag = mPhoto.getTag();
            // A view already tagged with the same path, ignoring case, skips the load, so views
            // that are reused do not fetch the same image twice.
            if (!uri.equalsIgnoreCase((String) tag)) {
                RequestCreator rc = null;
                // A leading slash marks a local file path, which is loaded as a File. Any other
                // string is passed to Picasso as a URI.
                if (uri.startsWith("/")) {
                    rc = InviPicasso.get().load(new File(uri));
                } else {
                    rc = InviPicasso.get().load(uri);
                }

                // Only a size whose width and height are both positive resizes the image to that
                // size. A null or zero size uses fit(), which sizes the image to the view.
                if ((size != null) && (size.widthSize > 0) && (size.heightSize > 0)) {
                    rc
                            .resize(size.widthSize, size.heightSize)
                            .centerCrop()
                            .into(mPhoto, new Callback() {
                                @Override
                                public void onSuccess() {
                                    if (listener != null) {
                                        listener.onImageLoaded(photoUri);
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (listener != null) {
                                        listener.onNoImageLoaded(photoUri, mPhoto);
                                    }

                                }
                            });
                } else {
                    rc
                            .fit()
                            .centerCrop()
                            .into(mPhoto, new Callback() {
                                @Override
                                public void onSuccess() {
                                    if (listener != null) {
                                        listener.onImageLoaded(photoUri);
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (listener != null) {
                                        listener.onNoImageLoaded(photoUri, mPhoto);
                                    }

                                }
                            });
                }
            }
            // The tag is set even when the load was skipped, so it always holds the last path
            // requested.
            mPhoto.setTag(uri);
        }

    }

    public static void loadPhoto(final int photo_res, final ImageView mPhoto, Size size, final IOnPicassoImageLoaderListener listener) {
        Object tag = mPhoto.getTag();
        // The tag is compared as an Integer, matching the boxed value stored after the load.
        if (!Integer.valueOf(photo_res).equals(tag)) {
            RequestCreator rc = InviPicasso.get().load(photo_res);

            if ((size != null) && (size.widthSize > 0) && (size.heightSize > 0)) {
                rc
                        .resize(size.widthSize, size.heightSize)
                        .centerCrop()
                        .into(mPhoto, new Callback() {
                            @Override
                            public void onSuccess() {
                                if (listener != null) {
                                    listener.onImageLoaded(null);
                                }
                            }

                            @Override
                            public void onError() {
                                if (listener != null) {
                                    listener.onNoImageLoaded(null, mPhoto);
                                }

                            }
                        });
            } else {
                rc
                        .fit()
                        .centerCrop()
                        .into(mPhoto, new Callback() {
                            @Override
                            public void onSuccess() {
                                if (listener != null) {
                                    listener.onImageLoaded(null);
                                }
                            }

                            @Override
                            public void onError() {
                                if (listener != null) {
                                    listener.onNoImageLoaded(null, mPhoto);
                                }

                            }
                        });
            }
        }
        // The boxed resource id becomes the tag whether the load ran or was skipped.
        mPhoto.setTag(photo_res);
    }

    public static class CoverPhotoHelper {
        private static final String TAG = "CoverPhotoHelper";

        /**
         * Built eagerly when the class loads, so the asset listing runs once.
         */
        private static CoverPhotoHelper sInstance = new CoverPhotoHelper();

        private String[] mCoverPhotos = null;
        private int mNumCoverPhotos = -1;

        private int mIndex = 0;

        private CoverPhotoHelper() {
            try {
                mCoverPhotos = InviApplication.getInstance().getAssets().list("covers");
                mNumCoverPhotos = mCoverPhotos.length;
                // The start index comes from DateUtils.getRandom with the cover count, so the
                // rotation does not always begin at the first cover.
                mIndex = DateUtils.getRandom(mNumCoverPhotos);
            } catch (IOException e) {
                Logger.e(TAG, e);
                // A count of zero makes getNextCoverPhotoUri return null.
                mNumCoverPhotos = 0;
            }
        }

        public static CoverPhotoHelper getInstance() {
            return sInstance;
        }

        public String getNextCoverPhotoUri() {
            String uri = null;

            if ((mNumCoverPhotos > 0) && (mCoverPhotos != null) && (mCoverPhotos.length > 0)) {
                // Wraps the index back to the first cover after the last one, so with three covers
                // the index runs 0, 1, 2, 0.
                if (mIndex >= mNumCoverPhotos) {
                    mIndex = 0;
                }

                try {
                    uri = "asset://covers/" + mCoverPhotos[mIndex++];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return uri;
        }

        public String getNextCoverPhotoUriAbsolutePath() {
            String coverPhotoRelative = getNextCoverPhotoUri();

            if (StringUtils.isBlank(coverPhotoRelative)) {
                return "";
            }

            return "/android_asset/" + coverPhotoRelative.replace("asset:///", "").replace("asset://", "");
        }
    }

    public interface IOnPicassoImageLoaderListener {

        public void onImageLoaded(String uri);

        public void onNoImageLoaded(String uri, ImageView photo);
    }
}
