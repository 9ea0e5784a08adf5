package com.gallerex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.gallerex.android.InviApplication;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Convenience Picasso factory with preconfigured options
 * Use static get() method to obtain "active" Picasso instance
 */
public class InviPicasso {
    public static final int THREAD_PRIORITY_BACKGROUND = 10;
    static UriLruCache cache;
    static ClientDownloader downloader;
    static Picasso picasso = null;

    /**
     * Cache must be the same static instance before all "get" calls,
     * otherwise memory consumption will grow due to separate caches
     * created for each Picasso instance
     *
     * @return
     */
    public static UriLruCache getCache() {
        if (cache == null) {
            // Three quarters of the memory class, in bytes. A 64 MB class gives 48 MiB = 50331648
            // bytes, and the 16 MB minimum gives 12 MiB.
            cache = new UriLruCache(DeviceUtils.getAvailableMemoryInMegabytes() * 1024 * 1024 * 3 / 4);
        }
        return cache;
    }

    public static ClientDownloader getDownloader() {
        if (downloader == null) {
            downloader = new ClientDownloader(InviApplication.getInstance());
        }
        return downloader;
    }

    /**
     * Returns current Picasso instance or creates a new one to return
     *
     * @return
     */
    public static Picasso get() {
        Context context = InviApplication.getInstance();
        if (picasso == null) {
            // With an unbounded queue, ThreadPoolExecutor never grows past the 5 core threads.
            // Extra requests wait in the queue instead.
            picasso = new Picasso.Builder(context).executor(new ThreadPoolExecutor(5, 100, 1000, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread tr = new Thread(r);
                    tr.setPriority(Thread.MIN_PRIORITY);
                    return tr;
                }
            })).downloader(getDownloader()).memoryCache(getCache()).build();
        }
        return picasso;
    }

    /**
     * Utility method for working with Picasso API
     *
     * @param url
     * @return
     */
    public static RequestCreator load(String url) {
        RequestCreator creator;
        url = url.replace("asset:///", "/android_asset/").replace("asset://", "/android_asset/");
        if (org.apache.commons.lang3.StringUtils.startsWithAny(url, new String[]{"file://", "/"})) {
            url = url.replace("file:///", "/").replace("file://", "/");
            if (url.contains("/android_asset/")) {
                creator = get().load(Uri.parse("file://" + url).toString());
            } else {
                creator = get().load(new File(url));
            }
        } else {
            Uri uri = null;
            try {
                uri = Uri.parse(url);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Strings without a scheme are passed to Picasso unchanged.
            if (uri != null && uri.getScheme() != null) {
                creator = get().load(uri);
            } else {
                creator = get().load(url);
            }
        }
        return creator;
    }

    /**
     * Utility method for working with Picasso API
     *
     * @param uri
     * @return
     */
    public static RequestCreator load(Uri uri) {
        return get().load(uri);
    }

    /**
     * Picasso's LruCache that can also drop every entry cached for a URI (keys start with it).
     */
    public static class UriLruCache extends LruCache {
        private final Set<String> keys = new LinkedHashSet<String>();

        public UriLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        public synchronized void set(String key, Bitmap bitmap) {
            keys.add(key);
            super.set(key, bitmap);
        }

        public synchronized void removeURI(String uri) {
            Map<String, Bitmap> kept = new LinkedHashMap<String, Bitmap>();
            for (String key : keys) {
                Bitmap bitmap = key.contains(uri) ? null : get(key);
                if (bitmap != null) {
                    kept.put(key, bitmap);
                }
            }
            clear();
            keys.clear();
            for (Map.Entry<String, Bitmap> entry : kept.entrySet()) {
                set(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * OkHttpDownloader whose client is reachable, to drop its HTTP cache entries.
     */
    public static class ClientDownloader extends OkHttpDownloader {
        public ClientDownloader(Context context) {
            super(context);
        }

        @Override
        public OkHttpClient getClient() {
            return super.getClient();
        }
    }
}
