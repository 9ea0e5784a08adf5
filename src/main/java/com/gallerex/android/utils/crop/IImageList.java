package com.gallerex.android.utils.crop;

import android.net.Uri;

import java.util.HashMap;

/**
 * IImageList and IImage are interfaces abstracting a set of
 * images storing in media content provider.<br>
 * IImageList is a set of images(IImage).
 */
public interface IImageList {

    /**
     * Close the cursor to release resource.
     */
    public void close();

    /**
     * Get bucket ids for all the buckets the item belongs to.
     */
    public HashMap<String, String> getBucketIds();

    /**
     * Return the number of images in the image list.
     */
    public int getCount();

    /**
     * Return the image at the position i.
     */
    public IImage getImageAt(int i);

    /**
     * Return the image for the URI.
     */
    public IImage getImageForUri(Uri uri);

    /**
     * Return the index of a given image.
     * Return -1 if not found(such as the input is null).
     */
    public int getImageIndex(IImage image);

    /**
     * @return true only when the size of the list is 0.
     */
    public boolean isEmpty();

    /**
     * Remove an image from image list.
     *
     * @param image Image to remove.
     * @return True if removal is successful.
     */
    public boolean removeImage(IImage image);

    /**
     * Remove an image from image list.
     *
     * @param index Index of the image to remove.
     * @return True if removal is successful.
     */
    public boolean removeImageAt(int index);
}
