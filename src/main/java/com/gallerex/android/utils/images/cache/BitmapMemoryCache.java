/*
 * Two-level in-memory bitmap cache keyed by URI: a size-bounded LRU holds strong references, and
 * bitmaps it evicts move into a map of soft references that the garbage collector may clear. get
 * checks the LRU first, then the soft map.
 */
package com.gallerex.android.utils.images.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.gallerex.android.utils.DeviceUtils;
import com.gallerex.android.utils.Logger;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapMemoryCache {
    private static final String TAG = "BitmapMemoryCache";

    private static final int MEGABYTE = 1024 * 1024;
    /**
     * 1.5 MB, or 1572864 bytes; e.g. a bitmap with 4096 row bytes and height 384 is exactly that
     * and is kept, and anything larger is never cached.
     */
    private static final int MAX_CACHE_ITEM_SIZE = 3 * MEGABYTE / 2;

    /**
     * Set during clear so evictAll does not refill the soft map.
     */
    private volatile boolean mClearCacheInProgress = false;


    private final ConcurrentHashMap<String, SoftReference<Bitmap>>
            mSoftBitmapCache =
            new ConcurrentHashMap<String, SoftReference<Bitmap>>(30);


    /**
     * Capacity and sizeOf are both in bytes: e.g. 512 MB available gives a 128 MB budget, and each
     * entry counts its row bytes times its height.
     */
    private final LruCache<String, Bitmap> mHardBitmapCache =
            new LruCache<String, Bitmap>((DeviceUtils.getAvailableMemoryInMegabytes() * MEGABYTE * 1) / 4 // 25 % of available memory
            ) {
                @Override
                protected int sizeOf(final String key, final Bitmap value) {
                    return value.getRowBytes() * value.getHeight();
                }

                // Only true evictions move to soft references; removal by delete or replacement by
                // put reports evicted as false, and the old bitmap is dropped.
                @Override
                protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                    if (evicted && !mClearCacheInProgress) {
                        mSoftBitmapCache.put(key, new SoftReference<Bitmap>(oldValue));
                    }
                }
            };

    BitmapMemoryCache() {

    }

    public void put(final String uri, final Bitmap bitmap) {
        if (bitmap != null && bitmap.getRowBytes() * bitmap.getHeight() <= MAX_CACHE_ITEM_SIZE) {
            mHardBitmapCache.put(uri, bitmap);
        }
    }

    public void delete(final String uri) {
        mHardBitmapCache.remove(uri);
        mSoftBitmapCache.remove(uri);
    }

    public Bitmap get(final String uri) {

        Bitmap bitmap = mHardBitmapCache.get(uri);
        if (bitmap == null) {
            final SoftReference<Bitmap> bitmapReference =
                    mSoftBitmapCache.get(uri);
            if (bitmapReference != null) {
                bitmap = bitmapReference.get();
                if (bitmap == null) {
                    // A soft reference the collector has cleared is removed so the map does not
                    // keep dead keys.
                    mSoftBitmapCache.remove(uri);
                }
            } else {
                bitmap = null;
            }
        }

        return bitmap;
    }

    public void clear() {
        Logger.w(TAG, "clearCache!");
        // Clear the cache
        mClearCacheInProgress = true;
        mHardBitmapCache.evictAll();
        mSoftBitmapCache.clear();
        mClearCacheInProgress = false;
        // Requests a garbage collection after the references are dropped.
        System.gc();
    }
}
