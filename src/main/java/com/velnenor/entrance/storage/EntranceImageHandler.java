package com.velnenor.entrance.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.ResourceUri;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.BitmapCache;
import com.velnenor.flix.util.MemoryLeakDetector;
import com.velnenor.flix.util.Utils;
import com.velnenor.flix.util.Worker;
import com.velnenor.picnic.CacheQuery;
import com.velnenor.picnic.CacheQueryResult;
import com.velnenor.picnic.DecodedImage;
import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.HttpCacheConfig;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageCacheConfig;
import com.velnenor.picnic.ImageRequest;
import com.velnenor.picnic.ImageRequestConfig;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.disklrucache.filestore.ImageAndThumbnailCache;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.thumbnailcache.ImageCacheFactory;
import com.velnenor.picnic.thumbnailcache.RequestOrder;
import com.velnenor.picnic.util.ThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/*
 * A convenience wrapper around Picnic and a cache for loaded Bitmaps
 */
public class EntranceImageHandler {
    private static final String TAG = EntranceImageHandler.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final long REQUEST_INVALID = -1;
    public static final String DEFAULT_CLIENT = "EntranceImageHandler#DefaultClient";

    private static final int HTTP_DEFAULT_EXPIRE_TIME_SEC = 2 * 60 * 60;
    private static final int HTTP_MIN_EXPIRE_TIME_SEC = 10 * 365 * 24 * 60 * 60;
    private static final int DEFAULT_DISK_CACHE_MAX_SIZE_BYTES = 50 * 1024 * 1024; // 50 megs
    private static final int MB = 1024 * 1024;
    private static final String PICNICDB_FILENAME = "picnicdb";

    public interface AllocationListener {
        void onImageMemoryAllocated(long bytes, long freeBytes, long totalBytes);
    }

    public interface EntranceImageListener {
        public void onImageLoadedBGThread(String requestedUrl, EntranceImage image, Object clientObject);
        public void onImageLoadedMainThread(String requestedUrl, EntranceImage image, Object clientObject);
    }

    private ImageCache mImageCache = null;
    private Object mImageCacheLock = new Object();
    private boolean mImageCacheClosing = false;
    private Context mContext;
    private Worker mImageLoader;
    private Handler mMainThreadHandler;
    protected List<AllocationListener> mListeners;
    private MemoryLeakDetector mMemoryLeakDetector;

    // Cache for recently used Bitmaps, so that an image that is loaded
    // repeatedly does not have to be fetched from the image cache again.
    private BitmapCache mMemCache;

    // used by loadFromMemCacheAsync to make sure that images loaded twice get
    // fetched from the image cache only one time
    private HashMap<String, List<EntranceImageListener>> mLoadedListeners;


    // Helper class, to forward the result of a request to the client's listener.
    private class PicnicForwardingImageListener implements ImageCache.ImageListener {
        @Override
        public void onImageRetrieveSuccess(DecodedImage decodedImage, Object requestObj) {
            try {
                removeFromOngoingRequests((ClientBundle) requestObj);
                sendToListeners(requestObj, new PicnicEntranceImage(decodedImage));
            } catch (Exception e) {
                // Callbacks run on image cache threads, so an exception is passed to the default
                // uncaught handler rather than lost on that thread.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
        }

        @Override
        public void onImageRetrieveFail(ErrorInfo errorInfo, Object requestObj) {
            try {
                ClientBundle clientBundle = (ClientBundle) requestObj;

                if ((clientBundle.mSourceRequest != null) && (clientBundle.mNbrRetries < NBR_RETRIES)) {
                    clientBundle.mNbrRetries++;
                    // A retry reuses the same ImageRequest and ClientBundle. With NBR_RETRIES at
                    // 1, a request gets at most two attempts before the empty image is sent.
                    // Requests without a source request fail on the first attempt.
                    synchronized (mImageCacheLock) {
                        if (mImageCache != null) {
                            ImageRequest retryRequest = clientBundle.mSourceRequest;
                            synchronized (mOngoingRequests) {
                                removeFromOngoingRequests(clientBundle);
                                long retryId = mImageCache.retrieveImage(retryRequest);
                                addToOngoingRequests(clientBundle.mClient, retryId, clientBundle);
                            }
                        }
                    }
                } else {
                    // failed after some retries
                    removeFromOngoingRequests(clientBundle);
                    // return empty image
                    sendToListeners(requestObj, new EntranceImage());
                }
            } catch (Exception e) {
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
        }

        private void sendToListeners(Object requestObj, EntranceImage img) {
            ClientBundle clientBundle = (ClientBundle) requestObj;

            if (clientBundle == null || clientBundle.mListener == null) {
                Logx.w("Callback object is null");
                return;
            }

            // The lock taken here is released only after the main-thread callback in
            // ImageLoadedRunnable, so the image stays valid across the thread switch.
            img.lock(EntranceImageHandler.class);
            clientBundle.mListener.onImageLoadedBGThread(clientBundle.mRequestedUrl, img, clientBundle.mClientObject);
            // run following on the UI thread
            mMainThreadHandler.post(new ImageLoadedRunnable(clientBundle, img));
        }
    }

    private class ImageLoadedRunnable implements Runnable {
        private EntranceImage mImage;
        private ClientBundle mClientBundle;

        ImageLoadedRunnable(ClientBundle clientBundle, EntranceImage img) {
            mClientBundle = clientBundle;
            mImage = img;
        }

        @Override
        public void run() {
            // Once destroy has begun, queued results are dropped without calling the main-thread
            // listener.
            if (mImageCacheClosing) {
                return;
            }

            if (mImage == null || mClientBundle == null || mClientBundle.mListener == null) {
                return;
            }
            notifyAllocationListeners(mImage.getBitmap());
            mClientBundle.mListener.onImageLoadedMainThread(mClientBundle.mRequestedUrl, mImage, mClientBundle.mClientObject);

            mImage.unlock(EntranceImageHandler.class);
        }
    };


    // Listener used by the blocking loadImage, releases the latch when the request is done.
    private class PicnicImageListener implements ImageCache.ImageListener {
        private EntranceImage mImage = null;
        private final CountDownLatch mLatch;

        public PicnicImageListener(CountDownLatch latch) {
            mLatch = latch;
        }

        @Override
        public void onImageRetrieveSuccess(DecodedImage decodedImage, Object requestObj) {
            try {
                removeFromOngoingRequests((ClientBundle) requestObj);
                mImage = new PicnicEntranceImage(decodedImage);
                mLatch.countDown();
            } catch (Exception e) {
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
        }

        @Override
        public void onImageRetrieveFail(ErrorInfo errorInfo, Object requestObj) {
            try {
                removeFromOngoingRequests((ClientBundle) requestObj);

                // return empty image
                mImage = new EntranceImage();
                mLatch.countDown();
            } catch (Exception e) {
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
        }
    }

    /**
     * Upper bound in milliseconds for the blocking wait in loadImage.
     */
    private static final long OFFLINE_LOADING_WAIT_TIME = 500;

    public EntranceImageHandler(Context context, File cacheDir, boolean offlineMode, boolean memoryIndex) {
        mContext = context;
        mImageLoader = new Worker("PicnicImageHandler");
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mOngoingRequests = new HashMap<Object, List<Long>>();

        try {
            // If the native library cannot be loaded, the constructor stops here and mImageCache
            // stays null. loadImageAsync then returns REQUEST_INVALID, and loadImage returns an
            // empty image.
            ThreadUtil.setThreadAffinity(-1); // init
        } catch (Throwable e) {
            Logx.Short.e("Picnic native library not available. No images will be loaded");
            return;
        }
        ThreadUtil.setBackgroundAffinityEnabled(true);

        final ImageCacheConfig cacheConfig;
        ImageCacheConfig.Builder builder = new ImageCacheConfig.Builder();
        builder.setCacheDirectory(cacheDir);
        builder.setThumbnailQuality(90);
        // Example: a 256 MB heap gives a 128 MB pool, and the line below keeps about 51 MB (20%)
        // free.
        int memoryPoolSize = (int) (Utils.getTotalHeapMemory() * 0.5f);
        // The first argument is 50 * 1024 * 1024 = 52,428,800.
        builder.setDefaultConfig(DEFAULT_DISK_CACHE_MAX_SIZE_BYTES,
                0,
                memoryPoolSize);
        builder.setMinFreeMemory((int) (Utils.getTotalHeapMemory() * 0.2f)); // keep 20% free
        builder.setMaxPoolWaste(0); // let the wrapped memory pool take care of rounding
        cacheConfig = builder.create();


        // Set up the Picnic HTTP cache config
        final HttpCacheConfig httpConfig = new HttpCacheConfig(HTTP_DEFAULT_EXPIRE_TIME_SEC,
                HTTP_MIN_EXPIRE_TIME_SEC, 0);
        httpConfig.setOfflineMode(offlineMode);

        // Setup so that each image job contains the client bundle, and they are ordered by priority first
        // (highest first) and sequence index second (earliest first), making the image load order
        // correspond to the order in which the images were requested.
        ImageCacheFactory icFactory = new ImageCacheFactory(cacheConfig,
            RequestOrder.createPriorityQueue(new Comparator<RequestOrder.RequestInfo>() {
                @Override
                public int compare(RequestOrder.RequestInfo lhs, RequestOrder.RequestInfo rhs) {
                    // Every request queued in this cache carries a ClientBundle as its request
                    // object; a request without one fails this cast.
                    ClientBundle l = (ClientBundle) lhs.mRequestObject;
                    ClientBundle r = (ClientBundle) rhs.mRequestObject;
                    // look at priority first
                    if (l.mPriority > r.mPriority) {
                        return -1;
                    } else if (l.mPriority < r.mPriority) {
                        return 1;
                    }
                    // if equal, look at sequence index
                    return l.mSequenceIndex < r.mSequenceIndex ? -1 : 1;
                }
            }));

        // Use our custom cache provider
        ImageAndThumbnailCache cacheProvider = icFactory.createDefaultCacheProvider(
                new File(cacheDir.getAbsolutePath(), PICNICDB_FILENAME), mContext, memoryIndex, offlineMode);
        // Wrapping happens before create(), so every decoded image is allocated through the
        // rounding pool.
        RoundingMemoryPool memPool = new RoundingMemoryPool(icFactory.getMemoryPool(),
                    ImageSize.SMALL * 3 / 4, ImageSize.SMALL, ImageSize.MEDIUM, ImageSize.LARGE)
                .setMaxWaste(512 * 1024/* 1/2 MB */);
        icFactory.setMemoryPool(memPool);
        mImageCache = icFactory.create(mContext, httpConfig, null, null, cacheProvider);

        // Memory cache for storing recently used Bitmaps.
        // In this cache, we only store the Android Bitmaps.
        final int MEM_CACHE_MAX_BYTES = 200 * 1024;
        mMemCache = new BitmapCache(MEM_CACHE_MAX_BYTES);

        // Used to prevent loading the same image twice: while an image is being loaded,
        // further listeners for it are collected here and all get the result of the first load.
        mLoadedListeners = new HashMap<String, List<EntranceImageListener>>();
    }

    /**
     * Number of extra attempts after a failed asynchronous load.
     */
    private static final int NBR_RETRIES = 1;

    public long loadImageAsync(String requestedUrl, int desiredWidth, int desiredHeight, Object requestObj,
            EntranceImageListener callback) {
        return loadImageAsync(DEFAULT_CLIENT, requestedUrl, desiredWidth, desiredHeight, requestObj, 0, callback);
    }

    public long loadImageAsync(String requestedUrl, int desiredWidth, int desiredHeight, Object requestObj, int priority,
            EntranceImageListener callback) {
        return loadImageAsync(DEFAULT_CLIENT, requestedUrl, desiredWidth, desiredHeight, requestObj, priority, callback);
    }

    public long loadImageAsync(Object client, String requestedUrl, int desiredWidth, int desiredHeight,
            Object requestObj, EntranceImageListener callback) {
        return loadImageAsync(client, requestedUrl, desiredWidth, desiredHeight, requestObj, 0, callback);
    }

    public long loadImageAsync(Object client, String requestedUrl, int desiredWidth, int desiredHeight,
            Object requestObj, int priority, EntranceImageListener callback) {

        // Empty URLs and non-positive sizes are rejected before any callback, so the caller's
        // listener is never called for them.
        if (TextUtils.isEmpty(requestedUrl) || desiredWidth <= 0 || desiredHeight <= 0) {
            return REQUEST_INVALID;
        }

        // In wifi-only mode without wifi, only packaged resources and images already in the disk
        // cache are requested. Any other image gets an empty image through both callbacks, and the
        // call returns REQUEST_INVALID.
        if (EntrancePreferences.isWifiOnly() && !EntranceUtils.isWifiConnected(mContext)
                && !ResourceUri.isResourceUri(requestedUrl)) {
            if (!isInCache(requestedUrl)) {
                returnFailedImage(requestedUrl, requestObj, callback);
                return REQUEST_INVALID;
            }
        }

        // Setup the imagecache query
        final ImageRequestConfig reqConf = createPicnicReqConf(desiredWidth, desiredHeight);

        PicnicForwardingImageListener listener = new PicnicForwardingImageListener();
        ImageRequest imageRequest = new ImageRequest(requestedUrl, reqConf, listener);
        ClientBundle clientBundle = new ClientBundle(requestObj, priority, mSequenceIndex++, callback, requestedUrl, imageRequest);
        // The bundle travels with the request so that the comparator and listeners can find the
        // priority, the caller's listener and the retry source.
        imageRequest.setRequestObject(clientBundle);
        // The same key is built in queryCache. Requests and cache lookups only match while both
        // derive it from the URL in the same way.
        imageRequest.setCacheKey(getCacheKey(requestedUrl));

        long reqId = REQUEST_INVALID;
        // Holding mImageCacheLock here, and taking mOngoingRequests inside it, follows the same
        // lock order as cancelOngoingRequests. Keep that order to avoid deadlock.
        synchronized (mImageCacheLock) {
            if (mImageCache != null) {
                synchronized (mOngoingRequests) {
                    reqId = mImageCache.retrieveImage(imageRequest);
                    addToOngoingRequests(client, reqId, clientBundle);
                }
            }

            if (reqId == REQUEST_INVALID) {
                reqId = REQUEST_INVALID;
            }
        }

        return reqId;
    }

    private boolean isInCache(final String requestedUrl) {
        CacheQueryResult cq = queryCache(requestedUrl);
        return (cq != null) && (cq.getNumImages() > 0);
    }

    private void returnFailedImage(final String requestedUrl, final Object requestObj, final EntranceImageListener callback) {
        final EntranceImage img = new EntranceImage();

        img.lock(EntranceImageHandler.class);
        callback.onImageLoadedBGThread(requestedUrl, img, requestObj);
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onImageLoadedMainThread(requestedUrl, img, requestObj);
                img.unlock(EntranceImageHandler.class);
            }
        });
    }

    public boolean loadFromMemCacheAsync(
            final String requestedUrl, int desiredWidth, int desiredHeight, Object requestObj, final EntranceImageListener callback) {
        return loadFromMemCacheAsync(DEFAULT_CLIENT, requestedUrl, desiredWidth, desiredHeight, requestObj, callback);
    }

    /**
     * Load image to a local memory cache.
     * @param requestedUrl URL for the image to load.
     * @param requestObj Call back parameter.
     * @param callback Call back to call when image is loaded.
     * @return false if the URL is empty or the request could not be made, true otherwise.
     */
    public boolean loadFromMemCacheAsync(Object client, final String requestedUrl, int desiredWidth,
                                         int desiredHeight, final Object requestObj, final EntranceImageListener callback) {

        if (TextUtils.isEmpty(requestedUrl)) {
            return false;
        }

        boolean result = true;

        Bitmap bm;
        // the mem cache is shared between threads
        synchronized (mMemCache) {
            bm = mMemCache.get(requestedUrl);
        }

        // Callbacks are made while holding mLoadedListeners. A listener that blocks on another
        // thread using this handler can stall every pending load.
        synchronized (mLoadedListeners) {
            // image already loaded
            if (bm != null) {
                final EntranceImage img = new EntranceImage(bm);
                img.lock(EntranceImageHandler.class);
                callback.onImageLoadedBGThread(requestedUrl, img, requestObj);
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImageLoadedMainThread(requestedUrl, img, requestObj);
                        img.unlock(EntranceImageHandler.class);
                    }
                });
            } else {
                // the image may be requested again while an earlier request
                // for it has not finished yet
                List<EntranceImageListener> listeners = mLoadedListeners.get(requestedUrl);

                // this is a new request
                if (listeners == null) {
                    listeners = new ArrayList<EntranceImageListener>();
                    listeners.add(callback);
                    mLoadedListeners.put(requestedUrl, listeners);

                    // Only the first request for a URL goes to the image cache. Its result is
                    // handed to every listener gathered in mLoadedListeners; a later caller's
                    // listener hands on that caller's own requestObj.
                    final boolean[] delivered = new boolean[1];
                    long retValue = loadImageAsync(client, requestedUrl, desiredWidth, desiredHeight, requestObj, 0, new EntranceImageListener() {
                            @Override
                            public void onImageLoadedBGThread(String requestedUrl, EntranceImage image, Object requestObj) {
                                // This second lock keeps the image valid until the main-thread
                                // fan-out below has reached every listener.
                                image.lock(EntranceImageHandler.class);
                                delivered[0] = true;
                                synchronized (mLoadedListeners) {
                                    List<EntranceImageListener> cbList = mLoadedListeners.get(requestedUrl);

                                    for (EntranceImageListener cb : cbList) {
                                        cb.onImageLoadedBGThread(requestedUrl, image, requestObj);
                                    }
                                }
                            }

                            @Override
                            public void onImageLoadedMainThread(String requestedUrl, EntranceImage image, Object requestObj) {
                                // Only non-empty results are kept in the memory cache, so a failed
                                // load is requested again next time.
                                if (image.getBitmap() != null) {
                                    synchronized (mMemCache) {
                                        mMemCache.put(requestedUrl, image.getBitmap());
                                    }
                                }
                                synchronized (mLoadedListeners) {
                                    List<EntranceImageListener> cbList = mLoadedListeners.get(requestedUrl);
                                    if (cbList != null) {
                                        for (EntranceImageListener cb : cbList) {
                                            cb.onImageLoadedMainThread(requestedUrl, image, requestObj);
                                        }
                                        // The entry is removed only after the main-thread
                                        // delivery. Until then, callers for the same URL are
                                        // appended to this list and do not start a new load.
                                        mLoadedListeners.remove(requestedUrl);
                                    }
                                }
                                image.unlock(EntranceImageHandler.class);
                            }
                        });

                    // since the request was not sent, don't wait for callback
                    if (retValue == REQUEST_INVALID) {
                        result = false;
                        if (!delivered[0]) {
                            mLoadedListeners.remove(requestedUrl);
                        }
                    }
                } else {
                    // request already made, add callback
                    listeners.add(new EntranceImageListener() {
                        @Override
                        public void onImageLoadedBGThread(String url, EntranceImage image, Object firstRequestObj) {
                            callback.onImageLoadedBGThread(url, image, requestObj);
                        }

                        @Override
                        public void onImageLoadedMainThread(String url, EntranceImage image, Object firstRequestObj) {
                            callback.onImageLoadedMainThread(url, image, requestObj);
                        }
                    });
                }
            }
        }

        return result;
    }

    /**
     * Method used to load an image straight up (blocking). Use when the image needs to be loaded
     * from the calling thread. Only images already in the cache are loaded, and the call waits
     * a limited time for them. Has same restraints on passed parameters as the async method.
     *
     * @param requestedUrl URL the image should be loaded from.
     * @param desiredWidth Desired width so the closest cached size for this resolution is loaded.
     * @param desiredHeight Desired height so the closest cached size for this resolution is loaded.
     * @return The loaded <code>EntranceImage</code> or an empty one.
     */
    public EntranceImage loadImage(String requestedUrl, int desiredWidth, int desiredHeight) {
        return loadImage(DEFAULT_CLIENT, requestedUrl, desiredWidth, desiredHeight, 0 );
    }

    public EntranceImage loadImage(Object client, String requestedUrl, int desiredWidth, int desiredHeight) {
        return loadImage(client, requestedUrl, desiredWidth, desiredHeight, 0);
    }


    public EntranceImage loadImage(String requestedUrl, int desiredWidth, int desiredHeight, int priority) {
        return loadImage(DEFAULT_CLIENT, requestedUrl, desiredWidth, desiredHeight, priority);
    }

    public EntranceImage loadImage(Object client, String requestedUrl, int desiredWidth, int desiredHeight, int priority) {

        EntranceImage img = new EntranceImage();

        if (TextUtils.isEmpty(requestedUrl) || desiredWidth <= 0 || desiredHeight <= 0) {
            return img;
        }

        // Load resource straight up
        if (ResourceUri.isResourceUri(requestedUrl)) {
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                ResourceUri.getId(requestedUrl));

            return new EntranceImage(bitmap);
        }

        CacheQueryResult cqr = queryCache(requestedUrl);
        int desiredWidthMatch = desiredWidth;
        int desiredHeightMatch = desiredHeight;
        // Only images already in the disk cache are requested here. On a cache miss the empty
        // image is returned without a download.
        if (cqr != null && cqr.getNumImages() > 0 ) {
            int longestMatch = Integer.MAX_VALUE;

            for (int i = 0; i < cqr.getNumImages(); i++) {
                CacheQueryResult.ImageDescription imDesc = cqr.getImage(i);
                for (int j = 0; j < imDesc.getNumThumbnails(); j++) {
                    CacheQueryResult.Thumbnail tn = imDesc.getThumbnail(j);
                    // The closest thumbnail is chosen by width only. On ties the first one found
                    // is kept, and its own height replaces the desired height.
                    int matchDelta = Math.abs(desiredWidth - tn.getWidth());

                    // check if the size of the current thumbnail is closer
                    // to desired size values than the previous ones
                    if (matchDelta < longestMatch) {
                        longestMatch = matchDelta;
                        desiredWidthMatch = tn.getWidth();
                        desiredHeightMatch = tn.getHeight();
                    }
                }
            }

            // Setup the imagecache query
            final CountDownLatch imageJob = new CountDownLatch(1);

            final ImageRequestConfig reqConf = createPicnicReqConf(desiredWidthMatch, desiredHeightMatch);
            final PicnicImageListener listener = new PicnicImageListener(imageJob);
            final ImageRequest imageRequest = new ImageRequest(requestedUrl, reqConf, listener);
            if (requestedUrl != null) {
                imageRequest.setCacheKey(getCacheKey(requestedUrl));
            }
            // The bundle has no listener, so a failure ends after one attempt through
            // PicnicImageListener.
            ClientBundle clientBundle = new ClientBundle(null, priority, mSequenceIndex++, null, requestedUrl, imageRequest);
            imageRequest.setRequestObject(clientBundle);

            ImageCache imageCache;
            // The reference is copied under the lock so that the wait below does not hold
            // mImageCacheLock.
            synchronized (mImageCacheLock) {
                imageCache = mImageCache;
            }

            if (imageCache != null) {
                long reqId = imageCache.retrieveImage(imageRequest);
                addToOngoingRequests(client, reqId, clientBundle);

                boolean imageLoaded = false;
                try {
                    // The job is canceled in the finally clause if the latch
                    // is not released in time
                    imageLoaded = imageJob.await(OFFLINE_LOADING_WAIT_TIME, TimeUnit.MILLISECONDS);
                    if (imageLoaded) {
                        img = listener.mImage;
                    }
                } catch (InterruptedException e) {
                    // interrupted while waiting, the request is canceled below
                    Thread.currentThread().interrupt();
                } finally {
                    // A timed-out or interrupted request is cancelled so that the result does not
                    // arrive later with nobody waiting for it.
                    if (!imageLoaded) {
                        cancelRequest(reqId);
                    }
                }

                if (img != null) {
                    notifyAllocationListeners(img.getBitmap());
                }
            }
        }

        return img;
    }

    public void loadImageResource(int resourceId, Object clientItem, EntranceImageListener imageListener) {
        // Integer.MAX_VALUE passes the positive-size check. The sizing is left to the image cache
        // configuration.
        loadImageAsync(resIdToUri(mContext, resourceId), Integer.MAX_VALUE, Integer.MAX_VALUE, clientItem, imageListener);
    }

    public void loadImageResource(Resources resources, int resourceId, Object clientItem, EntranceImageListener imageListener) {
        loadImageAsync(resIdToUri(resources, resourceId), Integer.MAX_VALUE, Integer.MAX_VALUE, clientItem, imageListener);
    }

    private static String resIdToUri(Context context, int resourceId) {
        return (ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
            context.getPackageName() + "/" + resourceId);
    }

    private static String resIdToUri(Resources resources, int resourceId) {
        return (ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
            resources.getResourcePackageName(resourceId) + "/" + resourceId);
    }

    private String getCacheKey(final String url) {
        // The key is the decimal String.hashCode of the URL, so distinct URLs with equal hash
        // codes map to one key.
        return Integer.toString(url.hashCode());
    }

    private ImageRequestConfig createPicnicReqConf(int desiredWidth, int desiredHeight) {
        return new ImageRequestConfig.Builder(desiredWidth, desiredHeight)
                .setUseThumbnailAlpha(true)
                .setForceThumbnailCaching(true)
                .setConfig(Bitmap.Config.ARGB_8888)
                .create();
    }

    private CacheQueryResult queryCache(final String URI) {
        if (TextUtils.isEmpty(URI)) {
            return null;
        }

        CacheQuery cacheQuery = new CacheQuery.Builder()
            .filterKey(getCacheKey(URI))
            .create();

        CacheQueryResult cqr = null;
        try {
            synchronized (mImageCacheLock) {
                if (mImageCache != null) {
                    cqr = mImageCache.queryCache(cacheQuery);
                }
            }
        } catch (PicnicException e) {
            cqr = null;
        }

        return cqr;
    }

    /**
     * Checks if an image has been previously downloaded.
     * @param URI The URI to check if downloaded.
     * @return true if the image already is downloaded, otherwise false.
     */
    public boolean imageDownloaded(final String URI) {
        CacheQueryResult cqr = queryCache(URI);
        return (cqr != null) && (cqr.getNumImages() > 0);
    }

    /**
     * Cancels all image download requests that this object - used as image client object - initiated.
     * @param requestObj object that initiated the image download.
     */
    public void cancelOngoingRequests(Object requestObj) {
        // Takes mImageCacheLock before mOngoingRequests, the same order loadImageAsync uses.
        // cancelRequest re-enters mImageCacheLock on this thread.
        synchronized (mImageCacheLock) {
            synchronized (mOngoingRequests) {
                // All ids for the client are dropped at once. Duplicates in the list are cancelled
                // once each.
                List<Long> requestsMade = mOngoingRequests.remove(requestObj);

                int nbrReqMade = (requestsMade != null) ? requestsMade.size() : 0;

                for (int i = 0; i < nbrReqMade; i++) {
                    cancelRequest(requestsMade.get(i));
                }
            }
        }
    }

    // Keep track of ongoing requests in order to be able to cancel all requests
    // for a certain client. A list may contain duplicates if a client
    // requests the same image multiple times. This is okay since a call to cancel
    // should then cancel all ongoing requests of this client.
    private int mSequenceIndex;
    private final Map<Object,List<Long>> mOngoingRequests;

    private void addToOngoingRequests(Object client, long requestId, ClientBundle clientBundle) {
        synchronized (mOngoingRequests) {
            List<Long> listForClient = mOngoingRequests.get(client);
            if (listForClient == null) {
                // order does not matter, so removal can be done without shifting elements
                listForClient = new UnorderedArrayList<>();
                mOngoingRequests.put(client, listForClient);
            }
            listForClient.add(requestId);
            // The bundle records its client and id so the success and failure callbacks can remove
            // exactly this entry later.
            clientBundle.mClient = client;
            clientBundle.mRequestId = requestId;
        }
    }
    private void removeFromOngoingRequests(ClientBundle clientBundle) {
        if (clientBundle == null) {
            Logx.w("Callback object is null");
            return;
        }

        synchronized (mOngoingRequests) {
            List<Long> listForClient = mOngoingRequests.get(clientBundle.mClient);
            if (listForClient == null) {
                return;
            }
            // mRequestId is declared as Object, so this call resolves to remove(Object) and
            // removes the boxed id by value. Were it a long or int, remove(int) would be chosen
            // and the id would be taken as a list index.
            listForClient.remove(clientBundle.mRequestId);
            // Empty lists are dropped so that clients with nothing outstanding leave no map entry
            // behind.
            if (listForClient.isEmpty()) {
                mOngoingRequests.remove(clientBundle.mClient);
            }
        }
    }

    private static class UnorderedArrayList<E> extends ArrayList<E> {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean remove(Object object) {
            int index = indexOf(object);
            if (index != -1) {
                remove(index);
                return true;
            }
            return false;
        }

        // replaces the removed element with the last one
        @Override
        public E remove(int index) {
            // The last element is moved into the freed slot and the tail is dropped. For the last
            // index itself this simply removes it.
            int last = size() - 1;
            E existingElement = set(index, get(last));
            super.remove(last);
            return existingElement;
        }
    }

    private static class ClientBundle {
        Object mClient;
        Object mClientObject;
        EntranceImageListener mListener;
        String mRequestedUrl;
        int mNbrRetries;
        ImageRequest mSourceRequest;
        int mPriority;
        int mSequenceIndex;
        Object mRequestId;
        private long mStart;

        public ClientBundle(Object clientObject, int priority, int sequenceIndex,
                EntranceImageListener callback, String requestedUrl, ImageRequest sourceRequest) {
            mPriority = priority;
            mSequenceIndex = sequenceIndex;
            mRequestedUrl = requestedUrl;
            mClientObject = clientObject;
            mListener = callback;
            mSourceRequest = sourceRequest;
        }

        public ClientBundle setStartStime(long startStime) {
            mStart = startStime;
            return this;
        }

        public long getStartStime() {
            return mStart;
        }
    }

    // An EntranceImage backed by a Picnic decoded image.
    private static class PicnicEntranceImage extends EntranceImage {
        protected DecodedImage mPicnicImage;

        public PicnicEntranceImage(DecodedImage picnicImage) {
            mPicnicImage = picnicImage;
        }

        @Override
        public void setBitmap(Bitmap bitmap) {
            if (mPicnicImage != null) {
                // Passing back the bitmap already wrapped only invalidates the decoded image's
                // data. Any other bitmap replaces it: the decoded image is recycled, and the
                // getters below fall back to the base image.
                if (bitmap == mPicnicImage.getData()) {
                    mPicnicImage.invalidateData();
                } else {
                    super.setBitmap(bitmap);
                    mPicnicImage.recycle();
                    mPicnicImage = null;
                }
            } else {
                super.setBitmap(bitmap);
            }
        }

        @Override
        public Bitmap getBitmap() {
            return mPicnicImage != null ? mPicnicImage.getData() : super.getBitmap();
        }

        @Override
        public int getSourceHeight() {
            return mPicnicImage != null ? mPicnicImage.getSourceHeight() : super.getSourceHeight();
        }

        @Override
        public int getSourceWidth() {
            return mPicnicImage != null ? mPicnicImage.getSourceWidth() : super.getSourceWidth();
        }

        @Override
        protected void onRecycle() {
            // A Picnic-backed image is returned to the Picnic pool. Once detached, recycling goes
            // through the base class.
            if (mPicnicImage != null) {
                mPicnicImage.recycle();
                mPicnicImage = null;
            } else {
                super.onRecycle();
            }
        }
    }


    /**
     * Cancels the request with the given id.
     * @param requestId id returned by loadImageAsync.
     * @return the result of cancelling the request in the image cache, false if the image cache is closed.
     */
    public boolean cancelRequest(long requestId) {
        synchronized (mImageCacheLock) {
            if (mImageCache != null) {
                return mImageCache.cancelRequest(requestId);
            }
        }
        return false;
    }

    /**
     * Shuts down the EntranceImageHandler from loading anymore images. To be called when activity is destroyed.
     */
    public void destroy() {
        // The flag is set first so that runnables already running or queued skip their main-thread
        // callbacks.
        mImageCacheClosing = true;

        // Passing null removes every pending runnable posted by this handler, including
        // ImageLoadedRunnable.
        mMainThreadHandler.removeCallbacksAndMessages(null); // get rid of last delayed calls
        mImageLoader.cancelAll();
        mImageLoader.close();

        // the mem cache may be used from several threads
        synchronized (mMemCache) {
            mMemCache.clear();
        }

        ImageCache tmp = null;
        // Make sure the image cache is not currently being used
        synchronized (mImageCacheLock) {
            // The field is cleared under the lock so that later calls see no cache. close() runs
            // outside the lock so that it does not block threads waiting on it.
            tmp = mImageCache;
            mImageCache = null;
        }
        if (tmp != null) {
            tmp.close();
        }
    }

    /**
     * Hook for registering an <code>AllocationListener<code/> to listen for image allocations in memory.
     * Used for measuring memory consumption.
     * @param al <code>AllocationListener<code/> to be called when a new image is loaded.
     */
    public void addAllocationListener(AllocationListener al) {
        // The list is created lazily, and every reader checks for null.
        if (mListeners == null) {
            mListeners = new ArrayList<AllocationListener>();
        }

        mListeners.add(al);
    }

    /**
     * Removes a <code>AllocationListener<code/>.
     * @param al <code>AllocationListener<code/> to be removed.
     */
    public void removeAllocationListener(AllocationListener al) {
        if (mListeners != null) {
            mListeners.remove(al);
        }
    }

    protected void notifyAllocationListeners(Bitmap b) {
        if (b != null) {
            final long bitmapSize = Utils.getBitmapSizeBytes(b);

            int nbrListeners = mListeners != null ? mListeners.size() : 0;

            for (int i = 0; i < nbrListeners; i++) {
                mListeners.get(i).onImageMemoryAllocated(bitmapSize, Utils.getFreeHeapMemory(),
                        Utils.getTotalHeapMemory());
            }
        }
    }


    /**
     * Purges the image cache and clears the memory cache, unless the handler is closing.
     */
    public void purge() {
        synchronized (mImageCacheLock) {
            // Purging after destroy has started is skipped. The memory cache is cleared together
            // with the disk purge so that the two stay consistent.
            if (mImageCache != null && !mImageCacheClosing) {
                mImageCache.purge(new ImageCache.TaskListener() {
                    @Override
                    public void onPicnicTaskSuccess() {
                    }

                    @Override
                    public void onPicnicTaskFail(ErrorInfo error) {
                    }
                });

                synchronized (mMemCache) {
                    mMemCache.clear();
                }
            }
        }
    }

    // This implementation of the pool uses a configurable fixed size list of preferred sizes.
    // If an allocation request is for a buffer that could fit into some preferred buffer,
    // that buffer size is requested from the wrapped pool instead.
    private static class RoundingMemoryPool implements DecodedImageImplMemoryPool {
        private final DecodedImageImplMemoryPool mPool;
        private final int[] mPreferredSizes; // sorted
        private int mMaxWaste;

        /**
         * This pool rounds the allocations up to fit internal buffers of wrapped pool.
         * A fixed set of preferred sizes are expected. Requests are allocated using
         * the size of a larger buffer if the number of wasted bytes are OK.
         * @param pool Pool to wrap.
         * @param preferredSizes sizes to try and fit into.
         */
        public RoundingMemoryPool(DecodedImageImplMemoryPool pool, int... preferredSizes) {
            mPool = pool;
            mPreferredSizes = preferredSizes;
            // This sorts the caller's varargs array in place. findPreferredSize depends on
            // ascending order.
            Arrays.sort(mPreferredSizes);
        }

        /**
         * When set to 0, no rounding is done.
         * @param bytes number of bytes (square) that are allowed to be wasted by padding before falling back to allocating
         *              the actual size of a request.
         * @return <code>this</code> for a nice API.
         */
        public RoundingMemoryPool setMaxWaste(int bytes) {
            mMaxWaste = bytes;
            return this;
        }

        @Override
        public DecodedImageImpl get(int width, int height, Bitmap.Config config) {
            DecodedImageImpl image = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The first preferred size is only a threshold: areas up to its square are never
                // rounded. Larger areas take the smallest preferred size whose square covers them.
                int size = findPreferredSize(width, height);
                // Assumes 4 bytes per pixel. Example: 400x400 rounded to 512 wastes 512*512*4 -
                // 400*400*4 = 1,048,576 - 640,000 = 408,576 bytes, which is under the 524,288
                // limit, so the square buffer is used.
                int wasted = size * size * 4 - width * height * 4;
                // 512k = 363x363x4, 1MB = 512x512x4, 2MB = 724x724x4, 4MB = 1024x1024x4
                if (size != -1 && wasted < mMaxWaste) {
                    // Allocate the square preferred size and reconfigure it
                    // to the requested width and height.
                    image = mPool.get(size, size, config);
                    // Bitmap reconfiguring needs KITKAT or later; older releases take the plain
                    // allocation below.
                    image.reconfigure(width, height, config);
                } else {
                    image = mPool.get(width, height, config);
                }
            } else {
                // cannot rebuild bitmaps
                image = mPool.get(width, height, config);
            }
            return image;
        }

        @Override
        public void recycle(DecodedImageImpl image) {
            mPool.recycle(image);
        }

        @Override
        public void clear() {
            mPool.clear();
        }

        private int findPreferredSize(int width, int height) {
            // Returns -1 when nothing is configured, when the area fits the smallest size, or when
            // it exceeds the largest size. In each of these cases the request is allocated at its
            // actual size.
            if (mPreferredSizes == null
                    || mPreferredSizes.length <= 0
                    || width * height <= mPreferredSizes[0] * mPreferredSizes[0]) {
                return -1;
            }
            for (int i = 1 ; i < mPreferredSizes.length ; i++) {
                if (width * height <= mPreferredSizes[i] * mPreferredSizes[i]) {
                    return mPreferredSizes[i];
                }
            }
            return -1;
        }
    }

}
