/*
 * Holds one gallery image's integer id together with string URIs for the full image and its
 * thumbnail, set and read through plain accessors with no checks.
 */
package com.gallerex.android.utils.images;

public class GalleryImageWrapper {
    private int mImageId;
    private String mImageUri;
    private String mThumbnailUri;

    public String getImageUri() {
        return mImageUri;
    }

    public void setImageUri(String mImageUri) {
        this.mImageUri = mImageUri;
    }

    public String getThumbnailUri() {
        return mThumbnailUri;
    }

    public void setThumbnailUri(String mThumbnailUri) {
        this.mThumbnailUri = mThumbnailUri;
    }

    public void setImageId(int id) {
        mImageId = id;
    }

    public int getImageId() {
        return mImageId;
    }
}
