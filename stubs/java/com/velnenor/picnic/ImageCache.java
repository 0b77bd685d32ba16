/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses. Images are
 * fetched over http(s) with HttpURLConnection or read from an app resource, decoded with
 * BitmapFactory, scaled to the requested size and kept in a disk cache with their thumbnails.
 */
package com.velnenor.picnic;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;

import com.velnenor.picnic.disklrucache.filestore.ImageAndThumbnailCache;
import com.velnenor.picnic.imageio.pools.DecodedImageImpl;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;
import com.velnenor.picnic.thumbnailcache.RequestOrder;
import com.velnenor.picnic.util.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves image requests on worker threads, in the request order, and answers each one through
 * its listener on the worker thread: with the decoded image, or with the reason it failed.
 */
public class ImageCache {

    public interface ImageListener {
        void onImageRetrieveSuccess(DecodedImage image, Object requestObject);

        void onImageRetrieveFail(ErrorInfo errorInfo, Object requestObject);
    }

    public interface TaskListener {
        void onPicnicTaskSuccess();

        void onPicnicTaskFail(ErrorInfo errorInfo);
    }

    private static final int NBR_WORKERS = 2;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

    private final Context mContext;
    private final ImageCacheConfig mConfig;
    private final HttpCacheConfig mHttpConfig;
    private final RequestOrder mRequestOrder;
    private final DecodedImageImplMemoryPool mPool;
    private final ImageAndThumbnailCache mStore;
    private final AtomicLong mNextId = new AtomicLong(1);
    private final Set<Long> mRunning = new HashSet<Long>();
    private final Set<Long> mCancelled = new HashSet<Long>();
    private final List<Thread> mWorkers = new ArrayList<Thread>();
    private volatile boolean mClosed;

    public ImageCache(Context context, ImageCacheConfig config, HttpCacheConfig httpConfig,
            RequestOrder requestOrder, DecodedImageImplMemoryPool pool,
            ImageAndThumbnailCache store) {
        mContext = context;
        mConfig = config;
        mHttpConfig = httpConfig;
        mRequestOrder = requestOrder;
        mPool = pool;
        mStore = store;
        for (int i = 0; i < NBR_WORKERS; i++) {
            Thread worker = new Thread("PicnicWorker-" + i) {
                @Override
                public void run() {
                    if (ThreadUtil.isBackgroundAffinityEnabled()) {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    }
                    work();
                }
            };
            worker.setDaemon(true);
            mWorkers.add(worker);
            worker.start();
        }
    }

    /**
     * Queues a request.
     *
     * @return the id of the request, for cancelRequest
     */
    public long retrieveImage(ImageRequest request) {
        long id = mNextId.getAndIncrement();
        if (mClosed) {
            request.mListener.onImageRetrieveFail(new ErrorInfo("Cache closed", null),
                    request.mRequestObject);
            return id;
        }
        mRequestOrder.add(new RequestOrder.RequestInfo(id, request, request.mRequestObject));
        return id;
    }

    /**
     * @return true if the request was queued or running; its listener is then not called
     */
    public boolean cancelRequest(long id) {
        if (mRequestOrder.remove(id)) {
            return true;
        }
        synchronized (mRunning) {
            if (mRunning.contains(id)) {
                mCancelled.add(id);
                return true;
            }
        }
        return false;
    }

    public CacheQueryResult queryCache(CacheQuery query) throws PicnicException {
        if (mClosed) {
            throw new PicnicException("Cache closed");
        }
        List<CacheQueryResult.ImageDescription> images =
                new ArrayList<CacheQueryResult.ImageDescription>();
        if (query.mKey != null && mStore.contains(query.mKey)) {
            List<CacheQueryResult.Thumbnail> thumbnails =
                    new ArrayList<CacheQueryResult.Thumbnail>();
            for (int[] size : mStore.getThumbnailSizes(query.mKey)) {
                thumbnails.add(new CacheQueryResult.Thumbnail(size[0], size[1]));
            }
            images.add(new CacheQueryResult.ImageDescription(query.mKey, thumbnails));
        }
        return new CacheQueryResult(images);
    }

    /**
     * Removes every image from the disk cache, on another thread.
     */
    public void purge(final TaskListener listener) {
        new Thread("PicnicPurge") {
            @Override
            public void run() {
                try {
                    mStore.clear();
                    mPool.clear();
                    listener.onPicnicTaskSuccess();
                } catch (RuntimeException e) {
                    listener.onPicnicTaskFail(new ErrorInfo("Purge failed", e));
                }
            }
        }.start();
    }

    /**
     * Stops the workers; queued requests are dropped.
     */
    public void close() {
        mClosed = true;
        mRequestOrder.clear();
        for (Thread worker : mWorkers) {
            worker.interrupt();
        }
    }

    private void work() {
        while (!mClosed) {
            RequestOrder.RequestInfo info;
            try {
                info = mRequestOrder.poll(1000);
            } catch (InterruptedException e) {
                return;
            }
            if (info == null) {
                continue;
            }
            synchronized (mRunning) {
                mRunning.add(info.mId);
            }
            ImageRequest request = (ImageRequest) info.mRequest;
            DecodedImageImpl image = null;
            ErrorInfo error = null;
            try {
                image = load(request);
            } catch (IOException | RuntimeException e) {
                error = new ErrorInfo("Cannot load " + request.mUri, e);
            } catch (OutOfMemoryError e) {
                error = new ErrorInfo("Out of memory loading " + request.mUri, e);
            }
            boolean cancelled;
            synchronized (mRunning) {
                mRunning.remove(info.mId);
                cancelled = mCancelled.remove(info.mId) || mClosed;
            }
            if (cancelled) {
                if (image != null) {
                    image.recycle();
                }
            } else if (image != null) {
                request.mListener.onImageRetrieveSuccess(image, request.mRequestObject);
            } else {
                request.mListener.onImageRetrieveFail(error, request.mRequestObject);
            }
        }
    }

    private DecodedImageImpl load(ImageRequest request) throws IOException {
        String uri = request.mUri;
        if (TextUtils.isEmpty(uri)) {
            throw new IOException("No uri");
        }
        if (uri.startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE + "://")) {
            return decode(readResource(Uri.parse(uri)), request, null);
        }
        String key = request.mCacheKey != null ? request.mCacheKey : uri;
        boolean offline = mHttpConfig.mOfflineMode || mStore.isOfflineMode();
        long now = System.currentTimeMillis();
        File original = mStore.getOriginal(key);
        long expiry = original != null ? mStore.getExpiryTime(key) : 0;
        if (original != null && (offline || now < expiry)) {
            return decodeStored(key, original, request);
        }
        if (offline) {
            throw new IOException("Not in cache (offline): " + uri);
        }
        try {
            fetch(uri, key, now);
        } catch (IOException e) {
            // A stale image may stand in for a while when it cannot be fetched again.
            if (original != null && now < expiry + mHttpConfig.mMaxStaleSec * 1000L) {
                return decodeStored(key, original, request);
            }
            throw e;
        }
        return decodeStored(key, mStore.getOriginal(key), request);
    }

    private DecodedImageImpl decodeStored(String key, File original, ImageRequest request)
            throws IOException {
        byte[] data = ImageAndThumbnailCache.readAll(original);
        BitmapFactory.Options bounds = readBounds(data);
        int[] target = targetSize(bounds.outWidth, bounds.outHeight, request.mConfig);
        File thumbnail = mStore.getThumbnail(key, target[0], target[1]);
        if (thumbnail != null) {
            byte[] thumbData = ImageAndThumbnailCache.readAll(thumbnail);
            BitmapFactory.Options thumbBounds = readBounds(thumbData);
            return decodeInto(thumbData, thumbBounds.outWidth, thumbBounds.outHeight,
                    bounds.outWidth, bounds.outHeight, request.mConfig);
        }
        return decode(data, request, key);
    }

    private void fetch(String uri, String key, long now) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            long maxAge = -1;
            String cacheControl = connection.getHeaderField("Cache-Control");
            if (cacheControl != null) {
                Matcher m = MAX_AGE.matcher(cacheControl);
                if (m.find()) {
                    maxAge = Long.parseLong(m.group(1));
                }
            }
            InputStream in = connection.getInputStream();
            byte[] data;
            try {
                data = ImageAndThumbnailCache.readAll(in);
            } finally {
                in.close();
            }
            mStore.putOriginal(key, data, now + mHttpConfig.getLifeMillis(maxAge));
        } finally {
            connection.disconnect();
        }
    }

    private byte[] readResource(Uri uri) throws IOException {
        String packageName = uri.getAuthority();
        Resources resources;
        try {
            resources = mContext.getPackageName().equals(packageName) ? mContext.getResources()
                    : mContext.getPackageManager().getResourcesForApplication(packageName);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IOException("No package " + packageName, e);
        }
        List<String> segments = uri.getPathSegments();
        int id;
        if (segments.size() == 1) {
            id = Integer.parseInt(segments.get(0));
        } else if (segments.size() == 2) {
            id = resources.getIdentifier(segments.get(1), segments.get(0), packageName);
        } else {
            throw new IOException("Bad resource uri " + uri);
        }
        try {
            InputStream in = resources.openRawResource(id);
            try {
                return ImageAndThumbnailCache.readAll(in);
            } finally {
                in.close();
            }
        } catch (Resources.NotFoundException e) {
            throw new IOException("No resource " + uri, e);
        }
    }

    private static BitmapFactory.Options readBounds(byte[] data) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image");
        }
        return bounds;
    }

    /**
     * The size that fits inside the requested size with the image's aspect ratio; never larger
     * than the image.
     */
    static int[] targetSize(int width, int height, ImageRequestConfig config) {
        float scale = Math.min(1f, Math.min((float) config.mWidth / width,
                (float) config.mHeight / height));
        return new int[] {Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale))};
    }

    /**
     * Decodes and scales; with a key and forced thumbnail caching the result is stored as a
     * thumbnail of the key.
     */
    private DecodedImageImpl decode(byte[] data, ImageRequest request, String key)
            throws IOException {
        BitmapFactory.Options bounds = readBounds(data);
        int[] target = targetSize(bounds.outWidth, bounds.outHeight, request.mConfig);
        DecodedImageImpl image = decodeInto(data, target[0], target[1], bounds.outWidth,
                bounds.outHeight, request.mConfig);
        if (key != null && request.mConfig.mForceThumbnailCaching
                && (target[0] != bounds.outWidth || target[1] != bounds.outHeight)) {
            OutputStream out = mStore.openThumbnail(key, target[0], target[1]);
            try {
                if (request.mConfig.mUseThumbnailAlpha) {
                    image.getData().compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    image.getData().compress(Bitmap.CompressFormat.JPEG, mConfig.thumbnailQuality,
                            out);
                }
            } finally {
                out.close();
            }
        }
        return image;
    }

    private DecodedImageImpl decodeInto(byte[] data, int width, int height, int sourceWidth,
            int sourceHeight, ImageRequestConfig config) throws IOException {
        int srcW = readBounds(data).outWidth;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config.mConfig;
        // Decode at the largest power-of-two reduction that is still at least the target size.
        int sample = 1;
        while (srcW / (sample * 2) >= width) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (decoded == null) {
            throw new IOException("Cannot decode image");
        }
        DecodedImageImpl image = mPool.get(width, height, config.mConfig);
        image.setup(mPool, sourceWidth, sourceHeight);
        Bitmap target = image.getData();
        target.eraseColor(0);
        Canvas canvas = new Canvas(target);
        canvas.drawBitmap(decoded, null, new Rect(0, 0, width, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        decoded.recycle();
        return image;
    }
}
