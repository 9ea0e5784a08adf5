/*
 * Loads bitmaps into view containers from a memory cache, a file cache, local URIs, remote storage
 * or the network, and builds message previews. Work runs on two pausable executors, and results
 * reach the UI through a main-thread setter. Each request first tags its container with an id
 * through setBitmapId. Background tasks check that id before and after the slow step, and the UI
 * setter checks it once more, so a recycled view that has since been retagged for another URI is
 * left alone. Task objects come from object pools and, once finished, clear their references and
 * return themselves to their pool. Preview fetches use a shared set of active URIs to drop
 * duplicate requests while one is in flight.
 */
package com.gallerex.android.utils.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.gallerex.android.chat.UIEvents;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.chat.model.previews.AbstractRelativeLayoutPreviewView;
import com.gallerex.android.chat.model.previews.PreviewMaker;
import com.gallerex.android.chat.model.previews.logic.PreviewLogic;
import com.gallerex.android.control.network.NetworkStateManager;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.PreviewDescriptor;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.storage.RemoteStorage;
import com.gallerex.android.utils.FileUtils;
import com.gallerex.android.utils.InviAccountManager;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.collections.ObjectPool;
import com.gallerex.android.utils.concurrent.PausableThreadPoolExecutor;
import com.gallerex.android.utils.images.cache.BitmapFileCache;
import com.gallerex.android.utils.images.cache.BitmapMemoryCache;
import com.gallerex.android.utils.images.cache.Cache;
import com.gallerex.android.view.widgets.BannerImage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton pattern
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    /**
     * Upper bound passed to each of the six task pools built in the constructor.
     */
    private static final int MAX_IMAGE_FETCHERS_POOL_SIZE = 100;

    /**
     * Closed in finalize when the loader is garbage collected.
     */
    private final AndroidHttpClient mHttpClient = AndroidHttpClient.newInstance("Invi Android Client");

    /**
     * There is one pool per task type. Each pooled task returns itself to its pool when its run
     * finishes, in the finally block. PreviewFetcher does this through cleanup instead, and
     * RemoteStorageImageRefresher is never pooled.
     */
    private ObjectPool<ThreadCoverPhotoSetter> mCoverPhotoSetterPool;
    private ObjectPool<ImageFetcher> mImageFetcherPool;
    private ObjectPool<PreviewLoader> mPreviewLoaderPool;
    private ObjectPool<CacheImageFetcher> mCacheImageFetcherPool;
    private ObjectPool<PreviewFetcher> mPreviewFetcherPool;
    private ObjectPool<RemoteStorageImageFetcher> mRemoteStorageImageFetcherPool;

    /**
     * Preview URIs with a PreviewFetcher currently queued or running. acquireObjectFromPool adds a
     * key, and BaseImageFetcher removes it when the fetch finally ends. A key stays in the set
     * while a fetch moves from one executor to the other.
     */
    private Set<String> mActiveUris;

    /**
     * Shared with every other user of Cache, so bitmaps put here by this class are visible
     * elsewhere and the reverse.
     */
    private BitmapMemoryCache mMemCache;

    private BitmapFileCache mFileCache;

    /**
     * Executor for dealing with local cache
     */
    private PausableThreadPoolExecutor mImmediateExecutor;

    /**
     * Executor for dealing with network requests
     */
    private PausableThreadPoolExecutor mNetworkExecutor;

    /**
     * Posts container updates and listener callbacks when a setter is invoked off the main thread.
     */
    private Handler mHandler;

    private UriHelper mUriHelper;

    private static ImageLoader sInstance = null;

    /**
     * The context argument is not used. Each call replaces the singleton, so pools, executors and
     * in-flight state from an earlier instance are abandoned.
     */
    public static void init(Context context) {
        sInstance = new ImageLoader();
    }

    /**
     * Returns null until init has been called.
     */
    public static ImageLoader getInstance() {
        return sInstance;
    }

    private ImageLoader() {
        mCoverPhotoSetterPool = new ObjectPool<ThreadCoverPhotoSetter>(MAX_IMAGE_FETCHERS_POOL_SIZE, new ThreadCoverPhotoSetterFactory());
        mImageFetcherPool = new ObjectPool<ImageFetcher>(MAX_IMAGE_FETCHERS_POOL_SIZE, new ImageFetcherFactory());
        mPreviewLoaderPool = new ObjectPool<PreviewLoader>(MAX_IMAGE_FETCHERS_POOL_SIZE, new PreviewLoaderFactory());
        mCacheImageFetcherPool = new ObjectPool<CacheImageFetcher>(MAX_IMAGE_FETCHERS_POOL_SIZE, new CacheImageFetcherFactory());
        mPreviewFetcherPool = new ObjectPool<PreviewFetcher>(MAX_IMAGE_FETCHERS_POOL_SIZE, new PreviewFetcherPool());
        mRemoteStorageImageFetcherPool = new ObjectPool<RemoteStorageImageFetcher>(MAX_IMAGE_FETCHERS_POOL_SIZE, new RemoteStorageImageFetcherFactory());

        // Backed by a ConcurrentHashMap because UI-thread callers add keys while worker threads
        // remove them.
        mActiveUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

        mMemCache = Cache.memoryCache;
        mFileCache = Cache.fileCache;

        // The immediate executor serves cache and local-file work. The network executor serves
        // downloads and remote refreshes, and it is the only one that pause and resume affect.
        mImmediateExecutor = new PausableThreadPoolExecutor(4);
        mNetworkExecutor = new PausableThreadPoolExecutor(3);

        // A Handler built with no argument binds to the Looper of the calling thread, so init must
        // run on a thread that has one. Posted setters then run on that thread.
        mHandler = new Handler();

        mUriHelper = UriHelper.getInstance();
    }

    /**
     * Only network-bound tasks are held back, so cache and local loads on the immediate executor
     * keep updating views while paused.
     */
    public void pause() {
        mNetworkExecutor.pause();
    }

    public void resume() {
        mNetworkExecutor.resume();
    }

    /**
     * Reports the network executor's state only; the immediate executor is never paused here.
     */
    public boolean isPaused() {
        return mNetworkExecutor.isPaused();
    }

    /**
     * Wraps a plain ImageView and loads with network access and the memory cache enabled, and with
     * no listener.
     */
    public void loadHttpImage(String imageUri, ImageView imageView) {
        ImageViewWrapper imageViewWrapper = new ImageViewWrapper(imageView);
        loadImage(imageUri, imageViewWrapper, true, true, null);
    }

    /**
     * Convenience form that allows the network and consults the memory cache first.
     */
    public void loadImage(String imageUri, IBitmapContainer imageView,
                          IOnImageLoadedListener listener) {
        loadImage(imageUri, imageView, true, true, listener);
    }

    /**
     * With no view, a generated preview is only persisted and announced through UIEvents.
     */
    public void generatePreview(PreviewDescriptor preview) {
        generatePreview(null, preview);
    }

    /**
     * Does nothing for a preview that is already generated. Otherwise a pooled PreviewLoader is
     * queued on the network executor, so generation waits while the loader is paused. A failure to
     * acquire or queue is only logged.
     */
    public void generatePreview(AbstractRelativeLayoutPreviewView<?> previewView, PreviewDescriptor preview) {
        if (!preview.isGenerated()) {
            try {
                PreviewLoader previewLoader = mPreviewLoaderPool.acquireObject();
                previewLoader.set(previewView, preview);
                mNetworkExecutor.execute(previewLoader);
            } catch (Exception e) {
                Logger.e(TAG, "generatePreview: " + e.getMessage());
            }
        }
    }

    /**
     * Tags the container with the preview URI first. On a memory-cache hit the bitmap is shown
     * without queuing anything. On a miss the container is cleared and a PreviewFetcher starts on
     * the immediate executor, moving itself to the network executor if it has to download.
     */
    public void loadPreview(String previewUri, String sourceUri, IBitmapContainer imageView,
                                   IOnImageLoadedListener listener) {
        imageView.setBitmapId(previewUri);

        if (previewUri == null) {
            setImageViewBitmapOnUIThread(imageView, null, previewUri, listener, false);
        } else {
            Bitmap bitmap = mMemCache.get(previewUri);
            if (bitmap != null) {
                setImageViewBitmapOnUIThread(imageView, bitmap, previewUri, listener, false);
            } else {
                // Clearing image view
                imageView.setImageBitmap(null, false);

                try {
                    // Returns null when a fetch for the same preview URI is already active, and
                    // then no second task is queued.
                    PreviewFetcher previewFetcher = acquireObjectFromPool(mPreviewFetcherPool, previewUri);
                    if (previewFetcher != null) {
                        previewFetcher.set(previewUri, sourceUri, imageView, listener);
                        mImmediateExecutor.execute(previewFetcher);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "loadPreview: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Acquires a pool object only for a key that is not active, and marks that key active. For
     * example, two calls with "p1" in a row give an object and then null, until BaseImageFetcher
     * removes "p1" when its run ends.
     */
    private <T> T acquireObjectFromPool(ObjectPool<T> pool, String key) {
        T object = null;
        if (!mActiveUris.contains(key)) {
            object = pool.acquireObject();
            mActiveUris.add(key);
        }
        return object;
    }

    /**
     * Returns true when the user's own cover file exists, and otherwise shows the bundled default
     * and returns false. The memory cache is not consulted, so a cover file rewritten on disk is
     * read again rather than an older cached bitmap being shown. Because allowNetwork is true, the
     * load runs on the network executor and waits while the loader is paused.
     */
    public boolean loadAppUserCoverPhoto(IBitmapContainer bannerImage) {
        boolean loaded;
        if (Const.Files.APP_USER_COVER_PHOTO.exists()) {
            loadImage(Const.Files.APP_USER_COVER_PHOTO_URI, bannerImage, true, false, null);
            loaded = true;
        } else {
            loadImage("asset://defaults/cover0.jpg", bannerImage, true, false, null);
            loaded = false;
        }
        return loaded;
    }

    /**
     * Same as loadAppUserCoverPhoto, but for the thumbnail file and its default asset.
     */
    public boolean loadAppUserThumbPhoto(IBitmapContainer bannerImage) {
        boolean loaded;
        if (Const.Files.APP_USER_THUMB_PHOTO.exists()) {
            loadImage(Const.Files.APP_USER_THUMB_PHOTO_URI, bannerImage, true, false, null);
            loaded = true;
        } else {
            loadImage("asset://defaults/ic_chatphoto_default.png", bannerImage, true, false, null);
            loaded = false;
        }
        return loaded;
    }

    public static String getAppUserThumbPhotoUri() {
        String uri;
        if (Const.Files.APP_USER_THUMB_PHOTO.exists()) {
            uri = Const.Files.APP_USER_THUMB_PHOTO_URI;
        } else {
            uri = "asset://defaults/ic_chatphoto_default.png".replace("asset://", "file:///android_asset/");
        }
        return uri;
    }

    /**
     * Tags the banner with the thread UUID rather than a photo URI, because the actual cover URI
     * may only be decided later by ThreadCoverPhotoSetter. A memory-cache hit is shown at once. On
     * a miss, the setter call clears the banner and calls onNoImageLoaded with the UUID, and a
     * later load can still call onImageLoaded. A null thread is ignored.
     */
    public void loadCoverPhoto(ThreadDescriptor thread, BannerImage bannerImage,
                               boolean forceRefresh, IOnImageLoadedListener listener) {

        if (thread != null) {
            String threadUid = thread.getUuid();
            bannerImage.setBitmapId(threadUid);

            String coverPhotoUri = thread.getCoverPhotoUri();
            Bitmap bitmap = null;
            if (coverPhotoUri != null) {
                bitmap = mMemCache.get(coverPhotoUri);
            }
            setImageViewBitmapOnUIThread(bannerImage, bitmap, threadUid, listener, false);

            // A cache hit skips the background work unless forceRefresh asks for a reload anyway.
            if ((bitmap == null) || forceRefresh) {
                try {
                    ThreadCoverPhotoSetter coverPhotoSetter = mCoverPhotoSetterPool.acquireObject();
                    coverPhotoSetter.set(thread, bannerImage, listener, forceRefresh);
                    mImmediateExecutor.execute(coverPhotoSetter);
                } catch (Exception e) {
                    Logger.e(TAG, "loadCoverPhoto: " + e.getMessage());
                }
            }
        }
    }

    public void loadThumbPhoto(String thumbPhotoUri, IBitmapContainer imageView, boolean forceRefresh,
                               IOnImageLoadedListener listener) {
        // User cover photo URIs go through the account-backed cache path. All others load without
        // network access.
        if (mUriHelper.getUriType(thumbPhotoUri) == UriHelper.USER_COVER_PHOTOS) {
            loadInviPhoto(thumbPhotoUri, imageView, forceRefresh, listener);
        } else {
            // allowNetwork false sends the task to the immediate executor. A remote URI can then
            // only be served from the memory or file cache.
            loadImage(thumbPhotoUri, imageView, false, true, listener);
        }
    }
    
    /**
     * Tags the container before any lookup, so an older task still queued for this container sees
     * a different id and drops its result. A memory-cache hit is applied directly on the calling
     * thread, and the listener is called there too. On a miss the container is cleared and an
     * ImageFetcher is queued. It goes to the network executor when allowNetwork is set, and to the
     * immediate executor otherwise.
     */
    public void loadImage(String imageUri, IBitmapContainer imageView, boolean allowNetwork,
                          boolean useMemCache, IOnImageLoadedListener listener) {
        imageView.setBitmapId(imageUri);

        if (imageUri == null) {
            imageView.setImageBitmap(null, false);
        } else {
            Bitmap bitmap = null;
            if (useMemCache) {
                bitmap = mMemCache.get(imageUri);
            }

            if (bitmap != null) {
                imageView.setImageBitmap(bitmap, false);

                if (listener != null) {
                    listener.onImageLoaded(imageView.getBitmapId(), bitmap);
                }
            } else {
                try {
                    imageView.setImageBitmap(null, false);
                    ImageFetcher imageFetcher = mImageFetcherPool.acquireObject();
                    imageFetcher.set(imageUri, imageView, allowNetwork);
                    if (listener != null) {
                        imageFetcher.setListener(listener);
                    }
                    if (allowNetwork) {
                        mNetworkExecutor.execute(imageFetcher);
                    } else {
                        mImmediateExecutor.execute(imageFetcher);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "loadImage: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Warms the memory cache from the file cache only. It never touches the network or any view,
     * and it skips URIs already in memory. Errors are logged and swallowed.
     */
    public void loadToMemCache(final String uri) {
        mImmediateExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mMemCache.get(uri) == null) {
                        Bitmap bitmap = mFileCache.get(uri);
                        if (bitmap != null) {
                            mMemCache.put(uri, bitmap);
                        }
                    }
                } catch (Throwable t) {
                    Logger.e(TAG, t);
                }
            }
        });
    }

    /**
     * Serves URIs that are backed by remote storage. A memory-cache hit is shown at once and, if
     * forceRefresh is set, re-downloaded when the account is active and the device is connected.
     * The cache entry is passed along so the download can read its lastModified and write into it.
     * On a miss, a CacheImageFetcher continues the lookup on the immediate executor.
     */
    public void loadInviPhoto(String inviPhotoUri, IBitmapContainer imageView, boolean forceRefresh,
                              IOnImageLoadedListener listener) {
        imageView.setBitmapId(inviPhotoUri);

        Bitmap bitmap = mMemCache.get(inviPhotoUri);
        if (bitmap != null) {
            setImageViewBitmapOnUIThread(imageView, bitmap, inviPhotoUri, listener, false);

            if (forceRefresh) {
                InviAccountManager accountManager = InviAccountManager.getInstance();
                if (accountManager.isAccountActive() && NetworkStateManager.getInstance().isConnected()) {
                    refreshFromRemoteStorage(inviPhotoUri, imageView, mFileCache.getCacheEntry(inviPhotoUri), listener);
                }
            }
        } else {
            try {
                imageView.setImageBitmap(null, false);
                CacheImageFetcher photoFetcher = mCacheImageFetcherPool.acquireObject();
                photoFetcher.set(inviPhotoUri, imageView, forceRefresh);
                if (listener != null) {
                    photoFetcher.setListener(listener);
                }
                mImmediateExecutor.execute(photoFetcher);
            } catch (IllegalStateException e) {
                Logger.e(TAG, "loadCoverPhoto: " + e.getMessage());
                listener.onNoImageLoaded(inviPhotoUri);
            }
        }
    }

    /**
     * Looks up the file-cache entry for the URI and delegates to the private overload.
     */
    public void refreshFromRemoteStorage(String imageUri, IBitmapContainer imageView,
                                         IOnImageLoadedListener listener) {
        refreshFromRemoteStorage(imageUri, imageView, mFileCache.getCacheEntry(imageUri), listener);
    }

    /**
     * Retags the container with imageUri, so the download applies only if no newer request retags
     * it first. The fetch runs on the network executor and therefore waits while the loader is
     * paused.
     */
    private void refreshFromRemoteStorage(String imageUri, IBitmapContainer imageView,
                                          BitmapFileCache.FileCacheEntry fileCacheEntry,
                                         IOnImageLoadedListener listener) {
        imageView.setBitmapId(imageUri);

        try {
            RemoteStorageImageFetcher coverPhotoFetcher = mRemoteStorageImageFetcherPool.acquireObject();

            coverPhotoFetcher.set(imageUri, imageView, fileCacheEntry);
            if (listener != null) {
                coverPhotoFetcher.setListener(listener);
            }

            mNetworkExecutor.execute(coverPhotoFetcher);
        } catch (IllegalStateException e) {
            Logger.e(TAG, "refreshCoverPhoto: " + e.getMessage());
            listener.onNoImageLoaded(imageUri);
        }
    }

    /**
     * Creates an unpooled refresher with no container, so no id check applies. The result only
     * updates both caches and the listener.
     */
    public void refreshFromRemoteStorageNoUI(final String imageUri, IOnImageLoadedListener listener) {
        mNetworkExecutor.execute(new RemoteStorageImageRefresher(imageUri, listener));
    }

    /**
     * Copies the bitmaps cached under the current user's cover and thumbnail URIs into the
     * app-user files. It does nothing when no user name is stored, skips whichever bitmap is
     * missing, and logs any failure.
     */
    public void recoverOldCoverPhotos() {
        Logger.i(TAG, "recoverOldCoverPhoto");
        try {
            String userName = Settings.getUserName();
            if (userName != null) {
                Bitmap oldCoverPhoto = mFileCache.get(UriHelper.getUserCoverPhotoUri(userName));
                if (oldCoverPhoto != null) {
                    FileUtils.saveImage(Const.Files.APP_USER_COVER_PHOTO, oldCoverPhoto, false);
                }

                oldCoverPhoto = mFileCache.get(UriHelper.getUserThumbPhotoUri(userName));
                if (oldCoverPhoto != null) {
                    FileUtils.saveImage(Const.Files.APP_USER_THUMB_PHOTO, oldCoverPhoto, false);
                }
            }
        } catch (Throwable e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Retrieves image from memory cache, image file cache, or downloads image from network
     *
     * @param imageUri the uri of the image to retrieve
     * @return retrieved bitmap of the image or null if image could not be retrieved
     */
    public Bitmap getImageFromCacheOrDownload(String imageUri, boolean useMemCache, boolean useNetwork,
                                              BitmapFactory.Options bitmapOptions, String progressId) {
        Bitmap bitmap = null;

        Logger.d(TAG, "getImageFromCacheOrDownload: " + imageUri + ", useMemCache=" + useMemCache
                + ", useNetwork=" + useNetwork);

        // With useMemCache false the memory cache is only written, never read. ImageFetcher always
        // calls with false here, because loadImage already checked memory before queuing.
        if (useMemCache) {
            bitmap = mMemCache.get(imageUri);
            if (bitmap != null) {
                return bitmap;
            }
        }

        // Local URIs are decoded directly and stored only in the memory cache. Remote URIs are
        // tried in the file cache first and downloaded only when useNetwork is set and the state
        // is CONNECTED. A downloaded bitmap goes into both caches. For example, a remote URI
        // missing from both caches with useNetwork false returns null. This runs blocking on the
        // caller's thread.
        boolean isLocal = mUriHelper.isLocal(imageUri);

        if (isLocal) {
            bitmap = mUriHelper.getImageFromUri(imageUri, bitmapOptions);
            if (bitmap != null) {
                mMemCache.put(imageUri, bitmap);
            }
        } else {
            bitmap = mFileCache.get(imageUri);

            if (bitmap != null) {
                mMemCache.put(imageUri, bitmap);
            } else if (useNetwork
                    && NetworkStateManager.getInstance().getState() == NetworkStateManager.NetworkState.CONNECTED) {
                Logger.d(TAG, "Image " + imageUri + " not found in file cache, downloading image");
                bitmap = mUriHelper.getImageFromUri(imageUri, bitmapOptions);

                if (bitmap != null) {
                    mMemCache.put(imageUri, bitmap);
                    mFileCache.put(imageUri, bitmap);
                }
            }
        }

        return bitmap;
    }

    /**
     * Passes withAnimation false; the setter still clears the container when the bitmap is null.
     */
    private void setImageViewBitmapOnUIThread(final IBitmapContainer imageView, final Bitmap bitmap,
                                              final String imageUri, final IOnImageLoadedListener listener) {
        setImageViewBitmapOnUIThread(imageView, bitmap, imageUri, listener, false);
    }

    /**
     * Passes assignNullBitmap true, so a null bitmap clears the container and triggers
     * onNoImageLoaded.
     */
    private void setImageViewBitmapOnUIThread(final IBitmapContainer imageView, final Bitmap bitmap,
                                              final String imageUri, final IOnImageLoadedListener listener,
                                              final boolean withAnimation) {
        setImageViewBitmapOnUIThread(imageView, bitmap, imageUri, listener, withAnimation, true);
    }

    /**
     * The setter acts only if the container's current id still equals imageUri, so results for a
     * view that has been retagged are dropped silently, without any callback. A null bitmap is
     * applied only when assignNullBitmap is set. The listener receives the container's id, which
     * at that moment equals imageUri.
     */
    private void setImageViewBitmapOnUIThread(final IBitmapContainer imageView, final Bitmap bitmap,
                                              final String imageUri, final IOnImageLoadedListener listener,
                                              final boolean withAnimation, final boolean assignNullBitmap) {

        Runnable setter = new Runnable() {
            @Override
            public void run() {
                String bitmapId = imageView.getBitmapId();
                if ((bitmapId != null) && (bitmapId.equals(imageUri))) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap, withAnimation);
                        if (listener != null) {
                            listener.onImageLoaded(imageView.getBitmapId(), bitmap);
                        }
                    } else if (assignNullBitmap) {
                        imageView.setImageBitmap(null, false);
                        if (listener != null) {
                            listener.onNoImageLoaded(imageView.getBitmapId());
                        }
                    }
                }
            }
        };

        // On the main thread the setter runs inline, so a caller such as loadCoverPhoto sees the
        // update before its own next step. From a worker it is posted through mHandler.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            setter.run();
        } else {
            mHandler.post(setter);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        mHttpClient.close();
        super.finalize();
    }

    /**
     * Pooled task behind loadImage. It holds the container weakly so a queued task does not keep a
     * discarded view alive. The id check before the fetch skips the work entirely for a retagged
     * view, and the reference is read again after the fetch because the view may be collected
     * meanwhile. Fields are cleared in finally so the pooled instance keeps nothing.
     */
    public class ImageFetcher implements Runnable {

        private String mImageUri;
        private WeakReference<IBitmapContainer> mImageViewReference;
        private boolean mUseNetwork;
        private IOnImageLoadedListener mListener = null;

        /**
         * The listener is not reset here. run clears it in finally, so a reused fetcher has none
         * unless setListener is called after set.
         */
        public void set(String imageUri, IBitmapContainer imageView, boolean allowNetwork) {
            mImageUri = imageUri;
            mImageViewReference = new WeakReference<IBitmapContainer>(imageView);
            mUseNetwork = allowNetwork;
        }

        public void setListener(IOnImageLoadedListener listener) {
            mListener = listener;
        }

        @Override
        public void run() {
            try {
                String imageUri = mImageUri;

                IBitmapContainer imageView = mImageViewReference.get();
                if (imageView == null) {
                    return;
                }

                String bitmapId = imageView.getBitmapId();
                if ((bitmapId != null) && (bitmapId.equals(imageUri))) {

                    Bitmap bitmap = getImageFromCacheOrDownload(imageUri, false, mUseNetwork,
                            Const.UI.DEFAULT_BITMAP_CONFIG, null);

                    imageView = mImageViewReference.get();
                    if (imageView == null) {
                        return;
                    }

                    setImageViewBitmapOnUIThread(imageView, bitmap, imageUri, mListener);
                }
            } catch (Throwable t) {
                Logger.e(TAG, t);
            } finally {
                mImageViewReference = null;
                mImageUri = null;
                mImageFetcherPool.releaseObject(this);
                mListener = null;
            }
        }
    }

    /**
     * Pooled task that resolves and shows a thread's cover photo on the immediate executor. Unlike
     * the fetchers, it holds the banner strongly until the run ends. It retags the banner from the
     * thread UUID to the resolved photo URI, which may be a default chosen from the thread's
     * default channel type, and then tries memory, file cache, local decode and remote refresh in
     * that order.
     */
    class ThreadCoverPhotoSetter implements Runnable {

        private ThreadDescriptor mThread;
        private BannerImage mBannerImage;
        private IOnImageLoadedListener mListener;
        private boolean mForceRefresh;

        public void set(ThreadDescriptor thread, BannerImage bannerImage,
                        IOnImageLoadedListener listener, boolean forceRefresh) {
            mThread = thread;
            mBannerImage = bannerImage;
            mListener = listener;
            mForceRefresh = forceRefresh;
        }

        @Override
        public void run() {
            try {
                String threadUid = mThread.getUuid();

                String bitmapId = mBannerImage.getBitmapId();
                // Stops when the banner has since been tagged for another thread or another image.
                if ((bitmapId == null) || (!bitmapId.equals(threadUid))) {
                    return;
                }

                String coverPhotoUri = mThread.getCoverPhotoUri();

                // A missing or colour cover is replaced according to the default channel's type.
                // Type 3 uses a bundled asset. Type 0 uses the user cover URI built from the
                // channel address and forces a remote refresh. Any other type leaves the URI null,
                // and nothing more is shown. The thread is saved in both replaced cases.
                if ((coverPhotoUri == null) || (mThread.isColorCoverPhoto())) {
                    MessageChannel defaultChannel = mThread.getDefaultMessageChannel();
                    int channelType = defaultChannel.getType();
                    if (channelType == 3) {
                        coverPhotoUri = "asset://defaults/invi_cover_photo.jpg";

                        DatabaseHelper.getInstance().saveOrUpdateThread(mThread);
                    } else if (channelType == 0) {
                        String address = defaultChannel.getAddress();

                        coverPhotoUri = UriHelper.getUserCoverPhotoUri(address);
                        DatabaseHelper.getInstance().saveOrUpdateThread(mThread);

                        mForceRefresh = true;
                    }
                }

                if (coverPhotoUri != null) {
                    // Retagging here lets the later setter calls and the remote refresh match the
                    // photo URI. A new request for this banner that retags it after this point
                    // makes them no-ops.
                    mBannerImage.setBitmapId(coverPhotoUri);
                    Bitmap bitmap = mMemCache.get(coverPhotoUri);

                    if (bitmap != null) {
                        setImageViewBitmapOnUIThread(mBannerImage, bitmap, coverPhotoUri, mListener, false);
                    } else {
                        try {
                            bitmap = mFileCache.get(coverPhotoUri);

                            if (bitmap != null) {
                                mMemCache.put(coverPhotoUri, bitmap);
                                setImageViewBitmapOnUIThread(mBannerImage, bitmap, coverPhotoUri, mListener, false);
                            }
                        } catch (IllegalArgumentException e) {
                            bitmap = null;
                        }
                    }

                    // Local URIs that are not cached are decoded directly and written to both
                    // caches.
                    if (bitmap == null && mUriHelper.isLocal(coverPhotoUri)) {
                        bitmap = mUriHelper.getImageFromUri(coverPhotoUri);
                        if (bitmap != null) {
                            mMemCache.put(coverPhotoUri, bitmap);
                            mFileCache.put(coverPhotoUri, bitmap);
                        }
                    }
                    // With a null bitmap this clears the banner and calls onNoImageLoaded, even if
                    // a remote refresh follows and later calls onImageLoaded.
                    setImageViewBitmapOnUIThread(mBannerImage, bitmap, coverPhotoUri, mListener, false);

                    // Only non-local URIs are refreshed, when forced or when nothing was found,
                    // and only with an active account and a connection.
                    if ((mForceRefresh || bitmap == null) && !mUriHelper.isLocal(coverPhotoUri)) {
                        InviAccountManager accountManager = InviAccountManager.getInstance();
                        if (accountManager.isAccountActive() && NetworkStateManager.getInstance().isConnected()) {
                            refreshFromRemoteStorage(coverPhotoUri, mBannerImage, mListener);
                        }
                    }
                }
            } catch (Throwable t) {
                Logger.e(TAG, t);
            } finally {
                mBannerImage = null;
                mThread = null;
                mListener = null;
                mCoverPhotoSetterPool.releaseObject(this);
            }
        }
    }

    /**
     * The id is the staleness tag behind every check in this class. getBitmapId must return what
     * setBitmapId last stored, or results may be dropped or applied to the wrong view.
     */
    public static interface IBitmapContainer {

        String getBitmapId();

        void setBitmapId(String bitmapId);

        void setImageBitmap(Bitmap bitmap, boolean animate);
    }

    /**
     * Callbacks from the main-thread setter arrive on the main thread. CacheImageFetcher and
     * RemoteStorageImageFetcher call onNoImageLoaded directly on a worker thread, and
     * CacheImageFetcher passes a null id after an exception.
     */
    public static interface IOnImageLoadedListener {

        void onImageLoaded(String bitmapId, Bitmap bitmap);

        void onNoImageLoaded(String bitmapId);
    }

    /**
     * Pooled continuation of loadInviPhoto on the immediate executor. It tries the memory cache,
     * then the file-cache entry, and goes to remote storage when nothing was found or a refresh
     * was forced. The remote step runs only with an active account and a connection; otherwise the
     * container is cleared. A dead or retagged container is reported as no image.
     */
    public class CacheImageFetcher extends AbsImageFetcher {

        private boolean mForceRefresh;

        public CacheImageFetcher() {
            super();
        }

        public void set(String imageUri, IBitmapContainer imageView, boolean forceRefresh) {
            mImageUri = imageUri;
            mBitmapContainerReference = new WeakReference<IBitmapContainer>(imageView);
            mForceRefresh = forceRefresh;
        }

        @Override
        public void run() {
            try {
                String imageUri = mImageUri;

                IBitmapContainer imageView = mBitmapContainerReference.get();
                if (imageView == null) {
                    mListener.onNoImageLoaded(imageUri);
                    return;
                }

                String bitmapId = imageView.getBitmapId();
                if ((bitmapId == null) || (!bitmapId.equals(imageUri))) {
                    mListener.onNoImageLoaded(imageUri);
                    return;
                }

                Bitmap bitmap = mMemCache.get(imageUri);
                if (bitmap != null) {
                    setImageViewBitmapOnUIThread(imageView, bitmap, imageUri, mListener, false);
                    return;
                }

                // The same entry is handed to the remote fetch, which reads its lastModified and
                // stores the downloaded bitmap into it.
                BitmapFileCache.FileCacheEntry fileCacheEntry = mFileCache.getCacheEntry(imageUri);
                bitmap = fileCacheEntry.get();

                if (bitmap != null) {
                    setImageViewBitmapOnUIThread(imageView, bitmap, imageUri, mListener, false);

                    mMemCache.put(imageUri, bitmap);
                }

                if ((bitmap == null) || (mForceRefresh)) {
                    InviAccountManager accountManager = InviAccountManager.getInstance();
                    if (accountManager.isAccountActive() && NetworkStateManager.getInstance().isConnected()) {
                        refreshFromRemoteStorage(imageUri, imageView, fileCacheEntry, mListener);
                    } else {
                        setImageViewBitmapOnUIThread(imageView, null, imageUri, mListener, false);
                    }
                }
            } catch (Throwable t) {
                Logger.e(TAG, t);
                mListener.onNoImageLoaded(null);
            } finally {
                mBitmapContainerReference = null;
                mImageUri = null;
                mCacheImageFetcherPool.releaseObject(this);
            }
        }
    }

    /**
     * Pooled network-executor task that asks RemoteStorage for the photo, passing the file-cache
     * entry's lastModified. A null result, a collected container or a retagged container is
     * reported as no image. On success the bitmap is shown first and then written to the file
     * entry and the memory cache.
     */
    public class RemoteStorageImageFetcher extends AbsImageFetcher {

        private BitmapFileCache.FileCacheEntry mFileCacheEntry;

        public RemoteStorageImageFetcher() {
            super();
        }

        public void set(String imageUri, IBitmapContainer imageView,
                        BitmapFileCache.FileCacheEntry fileCacheEntry) {
            mImageUri = imageUri;
            mBitmapContainerReference = new WeakReference<IBitmapContainer>(imageView);
            mFileCacheEntry = fileCacheEntry;
        }

        @Override
        public void run() {
            String imageUri = mImageUri;
            try {
                IBitmapContainer imageView = mBitmapContainerReference.get();
                if (imageView == null) {
                    mListener.onNoImageLoaded(imageUri);
                    return;
                }

                String bitmapId = imageView.getBitmapId();
                if ((bitmapId == null) || (!bitmapId.equals(imageUri))) {
                    mListener.onNoImageLoaded(imageUri);
                    return;
                }

                Bitmap bitmap = RemoteStorage.getInstance().getPhoto(imageUri, null,
                        null, null, mFileCacheEntry.lastModified());
                if (bitmap == null) {
                    mListener.onNoImageLoaded(imageUri);
                    return;
                }

                // Read again because the container may have been collected during the download.
                imageView = mBitmapContainerReference.get();
                if (imageView == null) {
                    mListener.onNoImageLoaded(imageUri);
                    return;
                }

                setImageViewBitmapOnUIThread(imageView, bitmap, imageUri, mListener);

                mFileCacheEntry.put(bitmap);
                mMemCache.put(imageUri, bitmap);
            } catch (Throwable t) {
                Logger.e(TAG, t);
            } finally {
                mBitmapContainerReference = null;
                mFileCacheEntry = null;
                mRemoteStorageImageFetcherPool.releaseObject(this);
            }
        }
    }

    /**
     * Shared fields for the cache and remote-storage fetchers. Subclasses fill them in their own
     * set methods, and the listener is set separately.
     */
    private abstract class AbsImageFetcher implements Runnable {

        protected String mImageUri;
        protected WeakReference<IBitmapContainer> mBitmapContainerReference;
        protected IOnImageLoadedListener mListener = null;

        public void setListener(IOnImageLoadedListener listener) {
            mListener = listener;
        }
    }

    /**
     * Two-stage fetch that can move between executors. getBitmap may call switchToNetworkExecutor,
     * and run then re-queues the same object on the network executor. That run skips cleanup, so
     * the URI stays active and the object stays out of the pool. The next run sees the state the
     * subclass set. The listener is held weakly, so a collected listener gets no callback.
     */
    private abstract class BaseImageFetcher implements Runnable {

        private String mImageUri;
        private String mImageLocalUri;

        private WeakReference<IBitmapContainer> mBitmapContainerReference;
        private WeakReference<IOnImageLoadedListener> mListenerReference;

        private boolean mSwitchToNetworkExecutor = false;

        /**
         * Meaning is defined by the subclass. set resets it to 0 for every new request.
         */
        private int mState;

        public BaseImageFetcher() {
            mState = 0;
        }

        public void set(String imageUri, String imageLocalUri, IBitmapContainer bitmapContainer,
                        IOnImageLoadedListener listener) {
            mImageUri = imageUri;
            mImageLocalUri = imageLocalUri;

            mBitmapContainerReference = new WeakReference<IBitmapContainer>(bitmapContainer);
            mListenerReference = (listener != null) ? new WeakReference<IOnImageLoadedListener>(listener) : null;

            mState = 0;
            mSwitchToNetworkExecutor = false;
        }

        public void setState(int newState) {
            mState = newState;
        }

        protected int getState() {
            return mState;
        }

        protected void switchToNetworkExecutor() {
            mSwitchToNetworkExecutor = true;
        }

        @Override
        public synchronized void run() {
            try {
                Bitmap bitmap = null;

                String imageUri = mImageUri;

                IBitmapContainer imageView = mBitmapContainerReference.get();
                if (imageView == null) {
                    return;
                }

                String bitmapId = imageView.getBitmapId();

                if ((bitmapId == null) || (!bitmapId.equals(imageUri))) {
                    return;
                }

                bitmap = getBitmap(imageUri, mImageLocalUri);

                if (mSwitchToNetworkExecutor) {
                    // we have switched our state, transferring execution to another executor
                    mNetworkExecutor.execute(this);
                    return;
                }

                imageView = mBitmapContainerReference.get();
                if (imageView == null) {
                    return;
                }

                setImageViewBitmapOnUIThread(imageView, bitmap, imageUri,
                        (mListenerReference != null) ? mListenerReference.get() : null, true);
            } catch (Throwable t) {
                Logger.e(TAG, t);
            } finally {
                // For example, a preview with no cached source arrives on the immediate executor,
                // which sets the download state and switches. This finally block then skips
                // cleanup. The network run downloads the source, builds the preview, and this time
                // removes the URI from mActiveUris and returns the object to its pool.
                if (!mSwitchToNetworkExecutor) {
                    mActiveUris.remove(mImageUri);

                    // Releasing pool objects
                    mListenerReference = null;
                    mBitmapContainerReference = null;
                    cleanup();
                }
                mSwitchToNetworkExecutor = false;
            }
        }

        /**
         * Called once per run with the current state. It may return null, and after requesting a
         * switch its result is ignored.
         */
        protected abstract Bitmap getBitmap(String uri, String localUri) throws Exception;

        /**
         * Called once when a fetch ends without a switch, after the references are cleared.
         */
        protected abstract void cleanup();
    }

    private class ThreadCoverPhotoSetterFactory implements ObjectPool.ObjectFactory<ThreadCoverPhotoSetter> {

        @Override
        public ThreadCoverPhotoSetter createObject() {
            return new ThreadCoverPhotoSetter();
        }
    }

    private class ImageFetcherFactory implements ObjectPool.ObjectFactory<ImageFetcher> {

        @Override
        public ImageFetcher createObject() {
            return new ImageFetcher();
        }
    }

    private class CacheImageFetcherFactory implements ObjectPool.ObjectFactory<CacheImageFetcher> {

        @Override
        public CacheImageFetcher createObject() {
            return new CacheImageFetcher();
        }
    }

    /**
     * Unpooled, with no container. It refreshes a remote photo into the file entry and the memory
     * cache, then posts onImageLoaded to the handler's thread. A null result or any error leaves
     * the listener uncalled.
     */
    private class RemoteStorageImageRefresher extends AbsImageFetcher {

        public RemoteStorageImageRefresher(final String fileUri, IOnImageLoadedListener listener) {
            mImageUri = fileUri;
            mListener = listener;
        }

        @Override
        public void run() {
            BitmapFileCache.FileCacheEntry fileCacheEntry = mFileCache.getCacheEntry(mImageUri);
            Bitmap bitmap = null;
            try {
                bitmap = RemoteStorage.getInstance().getPhoto(mImageUri, null,
                        null, null, fileCacheEntry.lastModified());

                if (bitmap != null) {
                    fileCacheEntry.put(bitmap);
                    mMemCache.put(mImageUri, bitmap);

                    final Bitmap finalBitmap = bitmap;

                    if (mListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onImageLoaded(mImageUri, finalBitmap);
                            }
                        });
                    }
                }
            } catch (Throwable t) {
                Logger.e(TAG, t);
            }
        }
    }

    private class PreviewLoaderFactory implements ObjectPool.ObjectFactory<PreviewLoader> {

        @Override
        public PreviewLoader createObject() {
            return new PreviewLoader();
        }
    }

    private class RemoteStorageImageFetcherFactory implements ObjectPool.ObjectFactory<RemoteStorageImageFetcher> {

        @Override
        public RemoteStorageImageFetcher createObject() {
            return new RemoteStorageImageFetcher();
        }
    }

    private class PreviewFetcherPool implements ObjectPool.ObjectFactory<PreviewFetcher> {

        @Override
        public PreviewFetcher createObject() {
            return new PreviewFetcher();
        }
    }

    /**
     * Pooled network-executor task. It generates a preview if needed and stops if generation did
     * not succeed. Otherwise it updates the optional preview view on the main thread, saves the
     * preview when it belongs to a message, and announces it through UIEvents.
     */
    private class PreviewLoader implements Runnable {

        private WeakReference<AbstractRelativeLayoutPreviewView> mPreviewViewReference = null;
        private PreviewDescriptor mPreview = null;

        public void set(AbstractRelativeLayoutPreviewView previewView, PreviewDescriptor preview) {
            mPreviewViewReference = (previewView != null) ? new WeakReference<AbstractRelativeLayoutPreviewView>(previewView) : null;
            mPreview = preview;
        }

        public void set(PreviewDescriptor preview) {
            mPreviewViewReference = null;
            mPreview = preview;
        }

        @Override
        public void run() {
            final PreviewDescriptor preview = mPreview;
            try {
                if (!preview.isGenerated()) {
                    PreviewLogic.generatePreview(preview);
                }

                if (!preview.isGenerated()) {
                    return;
                }

                AbstractRelativeLayoutPreviewView previewView = null;
                if (mPreviewViewReference != null) {
                    previewView = mPreviewViewReference.get();
                }

                if (previewView != null) {
                    final AbstractRelativeLayoutPreviewView finalPreviewView = previewView;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finalPreviewView.set(preview, 0);
                        }
                    });
                }

                MessageDescriptor message = preview.getMessage();
                if (message != null) {
                    // Updating database
                    DatabaseHelper dbHelper = DatabaseHelper.getInstance();
                    dbHelper.saveOrUpdatePreview(preview);
                }

                UIEvents.dispatchPreviewGenerated(preview);
            } catch (Throwable t) {
                Logger.e(TAG, t);
            } finally {
                mPreview = null;
                mPreviewLoaderPool.releaseObject(this);
            }
        }
    }

    /**
     * getBitmap works in two states. STATE_IMAGE_EXISTS runs on the immediate executor and uses a
     * cached preview or an available source. STATE_DOWNLOAD runs on the network executor after a
     * switch and fetches the source first.
     */
    private class PreviewFetcher extends BaseImageFetcher {

        private final static int STATE_IMAGE_EXISTS = 0;
        private final static int STATE_DOWNLOAD = 1;

        private PreviewFetcher() {
            super();
        }

        @Override
        protected Bitmap getBitmap(String imageUri, String imageLocalUri) throws Exception {
            Bitmap bitmap = null;

            BitmapFileCache.FileCacheEntry previewCacheEntry = mFileCache.getPreviewCacheEntry(imageUri);

            File file = mUriHelper.getCacheFileForUri(imageUri);

            switch (getState()) {
                // The order is a cached preview file first, then a supplied local source. After
                // that it downloads when the cached source file is absent and the URI is
                // previewable, and otherwise builds from the cached source file.
                case STATE_IMAGE_EXISTS: {
                    bitmap = previewCacheEntry.get();
                    if (bitmap != null) {
                        mMemCache.put(imageUri, bitmap);
                        return bitmap;
                    }

                    if (imageLocalUri != null) {
                        bitmap = createPreviewForUri(imageUri, imageLocalUri, previewCacheEntry);
                    } else if (!file.exists() && mUriHelper.isPreviewable(imageUri)) {
                        // Downloading
                        setState(STATE_DOWNLOAD);
                        switchToNetworkExecutor();
                        bitmap = null;
                    } else {
                        // Reached when the cached source exists or the URI is not previewable.
                        bitmap = createPreviewForUri(imageUri, Uri.fromFile(file).toString(), previewCacheEntry);
                    }
                } break;
                case STATE_DOWNLOAD: {
                    // Saves the source into the same cache file that the first stage checked, so a
                    // later request builds from it without downloading.
                    boolean downloaded  = mUriHelper.downloadAndSaveImage(imageUri, file);

                    if (!downloaded) {
                        bitmap = null;
                    } else {
                        bitmap = createPreviewForUri(imageUri, Uri.fromFile(file).toString(), previewCacheEntry);
                    }
                } break;
            }

            return bitmap;
        }

        /**
         * Writes the preview into the cache entry's file, reads it back through the entry, and
         * puts it in the memory cache when the read succeeds.
         */
        private Bitmap createPreviewForUri(String imageUri, String imageLocalUri,
                                           BitmapFileCache.FileCacheEntry cacheEntry) throws Exception {
            PreviewMaker.getInstance().createPreview(imageLocalUri, cacheEntry.getFile());
            Bitmap bitmap = cacheEntry.get();
            if (bitmap != null) {
                mMemCache.put(imageUri, bitmap);
            }
            return bitmap;
        }

        /**
         * Returns this fetcher to its pool; BaseImageFetcher calls this only when the fetch has
         * finally ended.
         */
        @Override
        protected void cleanup() {
            mPreviewFetcherPool.releaseObject(this);
        }
    }
}
