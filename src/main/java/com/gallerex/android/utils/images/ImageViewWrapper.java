/*
 * Adapts a plain ImageView to the image loader's bitmap container, keeping the bitmap id in the
 * view's tag so a caller can see which image the view holds.
 */
package com.gallerex.android.utils.images;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageViewWrapper implements ImageLoader.IBitmapContainer {
    private final ImageView mImageView;

    public ImageViewWrapper(android.widget.ImageView imageView){
        mImageView = imageView;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap, boolean withAnimation) {
        mImageView.setImageBitmap(bitmap);
    }

    @Override
    public void setBitmapId(String uri) {
        mImageView.setTag(uri);
    }

    @Override
    public String getBitmapId() {
        // The tag is cast straight to String, so it must be a String or null.
        return (String) mImageView.getTag();
    }

    public ImageView getImageView() {
        return mImageView;
    }
}
