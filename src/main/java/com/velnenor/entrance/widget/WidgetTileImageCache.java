/*
 * Keeps widget tile bitmaps in an LRU cache bounded by their total byte size, plus a default small
 * and a default large bitmap held outside that bound and recycled by clear.
 */
package com.velnenor.entrance.widget;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.velnenor.flix.util.Utils;

/**
 * Image cache for the widget tiles. Also holds a default small and a default large image.
 */
public class WidgetTileImageCache {

    private static final String TAG = WidgetTileImageCache.class.getSimpleName();
    private static final boolean DEBUG = false;

    private LruCache<Object, Bitmap> mCache;

    private Bitmap mDefaultSmallImage;
    private Bitmap mDefaultLargeImage;

    public WidgetTileImageCache() {
        // The byte limit is fixed at construction: with a 256 MB heap and 40 MB free, 5% is 12.8
        // MB and a quarter of the free heap is 10 MB, so the limit is 10 MB.
        int limitBytes = (int) Math.min(
                Utils.getTotalHeapMemory() * 0.05f,     // At most 5% of total heap
                Utils.getFreeHeapMemory() * 0.25f       // and at most a quarter of free heap
        );

        mCache = new LruCache<Object, Bitmap>(limitBytes) {
            @Override
            protected int sizeOf(Object key, Bitmap value) {
                // Entries are weighed in bytes, so the limit applies to bitmap memory rather than
                // to the number of entries.
                return (int) Utils.getBitmapSizeBytes(value);
            }
        };
    }

    public void put(Object key, Bitmap image) {
        mCache.put(key, image);
    }

    public Bitmap get(Object key) {
        return mCache.get(key);
    }

    public void clear() {
        // Cached bitmaps are only evicted, not recycled; the defaults are recycled and dropped, so
        // setDefaultImages must be called again before they are used.
        mCache.evictAll();

        if (mDefaultSmallImage != null && !mDefaultSmallImage.isRecycled()) {
            mDefaultSmallImage.recycle();
            mDefaultSmallImage = null;
        }
        if (mDefaultLargeImage != null && !mDefaultLargeImage.isRecycled()) {
            mDefaultLargeImage.recycle();
            mDefaultLargeImage = null;
        }
    }

    public void setDefaultImages(Bitmap defaultSmallImage, Bitmap defaultLargeImage) {
        mDefaultSmallImage = defaultSmallImage;
        mDefaultLargeImage = defaultLargeImage;
    }

    public Bitmap getDefaultLargeImage() {
        return mDefaultLargeImage;
    }

    public Bitmap getDefaultSmallImage() {
        return mDefaultSmallImage;
    }
}
