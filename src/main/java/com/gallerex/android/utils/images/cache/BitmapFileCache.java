/*
 * Disk bitmap cache keyed by URI string: each URI maps to one file through UriHelper, so the cache
 * keeps no index of its own and an entry exists exactly when that file does. FileCacheEntry wraps
 * one resolved file, so callers can check, read and write it without resolving the URI again.
 */
package com.gallerex.android.utils.images.cache;

import android.graphics.Bitmap;

import com.gallerex.android.utils.FileUtils;
import com.gallerex.android.utils.images.UriHelper;

import java.io.File;

public class BitmapFileCache {

    /**
     * The private constructor means entries come only from getCacheEntry or getPreviewCacheEntry.
     */
    public static class FileCacheEntry {
        private File mEntryFile;

        private FileCacheEntry(File entryFile) {
            mEntryFile = entryFile;
        }

        public Bitmap get() {
            return FileUtils.loadImage(mEntryFile, false);
        }

        public File getFile() {
            return mEntryFile;
        }

        public void put(Bitmap bitmap) {
            FileUtils.saveImage(mEntryFile, bitmap, false);
        }

        public boolean exists() {
            return mEntryFile.exists();
        }

        public long lastModified() {
            return mEntryFile.lastModified();
        }


    }


    private UriHelper mUriHelper;

    /**
     * Package-private, so instances are made within this package, such as the shared one in Cache.
     */
    BitmapFileCache() {
        mUriHelper = UriHelper.getInstance();

    }

    public boolean contains(final String uri) {
        final File f = mUriHelper.getCacheFileForUri(uri);
        final boolean result = f.exists();
        return result;
    }

    public void put(final String uri, final Bitmap bitmap) {
        final File file = mUriHelper.getCacheFileForUri(uri);
        FileUtils.saveImage(file, bitmap, false);
    }

    public Bitmap get(final String uri) {
        final Bitmap result;
        final int uriType = mUriHelper.getUriType(uri);
        final File file = mUriHelper.getCacheFileForUri(uri);
        // The second loadImage flag is true only for favicon URIs.
        result = FileUtils.loadImage(file, uriType == UriHelper.FAVICON);
        return result;
    }

    public void delete(final String uri) {
        final File file = mUriHelper.getCacheFileForUri(uri);
        // The boolean from delete is ignored, so a missing file raises no error.
        file.delete();
    }

    public FileCacheEntry getCacheEntry(final String uri) {
        final File file = mUriHelper.getCacheFileForUri(uri);
        return new FileCacheEntry(file);
    }

    /**
     * Uses the URI's file in the previews folder rather than its cache file.
     */
    public FileCacheEntry getPreviewCacheEntry(final String uri) {
        final File file = mUriHelper.getPreviewFileForUri(uri);
        return new FileCacheEntry(file);
    }


}
