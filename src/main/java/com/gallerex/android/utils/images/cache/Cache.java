/*
 * Holds the one shared memory cache and file cache, created at class load.
 */
package com.gallerex.android.utils.images.cache;

public class Cache {
    public static BitmapMemoryCache memoryCache = new BitmapMemoryCache();

    public static BitmapFileCache fileCache = new BitmapFileCache();

}
