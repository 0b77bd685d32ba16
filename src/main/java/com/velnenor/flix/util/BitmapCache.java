package com.velnenor.flix.util;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.LruCache;

import java.util.Map;

/**
 * A cache for bitmaps. The least recently used bitmap will be cleared when a new bitmap is inserted
 * at full capacity.
 * <p>
 * The size of the cache is given either as a percentage of the maximum memory available to the
 * application or directly in bytes.
 * <p>
 * You can also implement {@link BitmapData} for objects received to this cache in order to have
 * more customized behavior, or use {@link DefaultBitmapData}.
 * <p>
 * Bitmap cache is contains methods for overriding to be able to hook on the cache operations.
 * <ul>
 * <li>Use {@link BitmapData#onCalculateByteSize} to override the calculated byte size for
 * bitmaps.</li>
 * <li>Use {@link #onAddedToCache} to add custom behavior when a bitmap is added to cache.</li>
 * <li>Use {@link #onRemovedFromCache} to add custom behavior when a bitmap is removed from cache,
 * including when it is removed due to the cache being full.</li>
 * <li>Use {@link #onObtainedFromCache} to add custom behavior when a bitmap is obtained from the
 * cache.</li>
 * </ul>
 */
public class BitmapCache {

    /**
     * Keys are Objects, and int ids are boxed to Integer. So get(5) and get(Integer.valueOf(5))
     * reach the same entry, but a Long 5L does not.
     */
    protected LruCache<Object, BitmapData> mCache;
    private boolean mClearing;


    /**
     * Constructs a bitmap cache by informing the implementation of the LruCache memory percent
     * that can be used without going into {@code OutOfMemoryError}.
     *
     * @param maxUsedMemoryPercent how much of the heap this cache can use in percent based on the
     * maximum of the VM used by this application (calculated through
     * {@code Runtime.getRuntime().maxMemory()}).
     */
    public BitmapCache(float maxUsedMemoryPercent) {
        // maxUsedMemoryPercent is a fraction of maxMemory(), so 0.125 of 256 MiB gives 33554432
        // bytes. A literal like 10 selects the int overload below and means 10 bytes.
        this(calculateMaxSize(maxUsedMemoryPercent));
    }

    /**
     * Constructs a bitmap cache with a informing the implementation of the LruCache memory size
     * that can be used without going into {@code OutOfMemoryError}.
     *
     * @param maxUsedMemoryBytes the maximum sum of the sizes of the Bitmaps in the cache
     */
    public BitmapCache(int maxUsedMemoryBytes) {
        // Sizes are in bytes as returned by onCalculateByteSize. The maximum is the total those
        // may reach before least recently used entries are evicted.
        mCache = new LruCache<Object, BitmapData>(maxUsedMemoryBytes) {
            @Override
            protected int sizeOf(Object key, BitmapData value) {
                // LruCache records this size when an entry goes in and subtracts the same figure
                // when it leaves. The value must therefore stay constant while the entry is
                // cached.
                return value.onCalculateByteSize();
            }

            @Override
            protected void entryRemoved(boolean evicted, Object key, BitmapData oldValue,
                    BitmapData newValue) {
                    // LruCache calls this for evictions, explicit removal, evictAll, and for the
                    // old value when put overwrites a key. onRemovedFromCache fires in all those
                    // cases.
                    onRemovedFromCache(key, oldValue);
            }
        };
    }

    /**
     * Loads a bitmap and if present, returns from from cache instead of loading it. The load
     * parts are the same as for {@link BitmapFactory#decodeResource(Resources, int)}, except that
     * the loaded bitmap will automatically be stored in the cache.
     *
     * @param res the resources to use
     * @param id the resource ID to load
     * @return the loaded bitmap or the cached bitmap
     */
    public final Bitmap load(Resources res, int id) {
        return load(res, id, null);
    }

    /**
     * Loads a bitmap and if present, returns from from cache instead of loading it. The load
     * parts are the same as for
     * {@link BitmapFactory#decodeResource(Resources, int, BitmapFactory.Options)}, except that the
     * loaded bitmap will automatically be stored in the cache.
     *
     * @param res the resources to use
     * @param id the resource ID to load
     * @param opts the options to use when loading the bitmap
     * @return the loaded bitmap or the cached bitmap
     */
    public final Bitmap load(Resources res, int id, BitmapFactory.Options opts) {
        // A hit returns the stored bitmap and ignores res and opts. A miss decodes the resource
        // and stores it under the boxed id.
        Bitmap bitmap = get(id);
        if (bitmap == null) {
            bitmap = decodeResource(res, id, opts);
            if (bitmap != null) {
                put(id, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Returns the bitmap or null.
     *
     * @param id the ID of the bitmap
     * @return the bitmap if present or null
     */
    public final Bitmap get(int id) {
        return get(Integer.valueOf(id));
    }

    /**
     * Returns the bitmap or null.
     *
     * @param id the ID of the bitmap
     * @return the bitmap if present or null
     */
    public final Bitmap get(Object id) {
        BitmapData bd = getData(id);
        return bd != null ? bd.getBitmap() : null;
    }

    /**
     * Return the bitmap data associated for the given id.
     *
     * @param id the ID of the bitmap data
     * @return the bitmap data if present or null
     */
    public final BitmapData getData(int id) {
        return getData(Integer.valueOf(id));
    }

    /**
     * Return the bitmap data associated for the given id.
     *
     * @param id the ID of the bitmap data
     * @return the bitmap data if present or null
     */
    public final BitmapData getData(Object id) {
        // A hit moves the entry to most recently used and counts in hitCount. onObtainedFromCache
        // runs only on hits.
        BitmapData bd = mCache.get(id);
        if (bd != null) {
            onObtainedFromCache(id, bd);
        }
        return bd;
    }

    /**
     * Stores the bitmap within the cache. When the cache is full, the least recently used bitmaps
     * are evicted.
     *
     * @param id the ID of the bitmap
     * @param bitmap the bitmap to store in the cache
     * @return the previous mapping of the supplied id or null if none exists
     */
    public final Bitmap put(int id, Bitmap bitmap) {
        return put(Integer.valueOf(id), bitmap);
    }

    /**
     * Stores the bitmap within the cache. When the cache is full, the least recently used bitmaps
     * are evicted.
     *
     * @param id the ID of the bitmap
     * @param bitmap the bitmap to store in the cache
     * @return the previous mapping of the supplied id or null if none exists
     */
    public final Bitmap put(Object id, Bitmap bitmap) {
        BitmapData prevData = putData(id, new DefaultBitmapData(bitmap));
        return prevData != null ? prevData.getBitmap() : null;
    }

    /**
     * Stores the bitmap data for the id within the cache. When the cache is full, the least
     * recently used bitmaps are evicted.
     *
     * @param id the ID of the bitmap data
     * @param data the bitmap data to use
     * @return the previous mapping of the supplied id or null if none exists
     */
    public final BitmapData putData(int id, BitmapData data) {
        return putData(Integer.valueOf(id), data);
    }

    /**
     * Stores the bitmap data for the id within the cache. When the cache is full, the least
     * recently used bitmaps are evicted.
     *
     * @param id the ID of the bitmap data
     * @param data the bitmap data to use
     * @return the previous mapping of the supplied id or null if none exists
     */
    public final BitmapData putData(Object id, BitmapData data) {
        // put may replace an old value or evict others before returning, so onRemovedFromCache can
        // run before onAddedToCache. An entry larger than the whole cache is evicted at once, and
        // its removal is also reported before the addition.
        BitmapData prevData = mCache.put(id, data);
        onAddedToCache(id, data);
        return prevData;
    }

    /**
     * Stores the bitmap within the cache if it not exists beforehand.
     *
     * @param id the ID of the bitmap
     * @param bitmap the bitmap to store in the cache
     * @return true if the bitmap was added, otherwise false
     */
    public final boolean putIfAbsent(int id, Bitmap bitmap) {
        return putIfAbsent(Integer.valueOf(id), bitmap);
    }

    /**
     * Stores the bitmap within the cache if it not exists beforehand.
     *
     * @param id the ID of the bitmap
     * @param bitmap the bitmap to store in the cache
     * @return true if the bitmap was added, otherwise false
     */
    public final boolean putIfAbsent(Object id, Bitmap bitmap) {
        return putDataIfAbsent(id, new DefaultBitmapData(bitmap));
    }

    /**
     * Stores the bitmap data within the cache if it not exists beforehand.
     *
     * @param id the ID of the bitmap data
     * @param data the bitmap data to store in the cache
     * @return true if the bitmap was added, otherwise false
     */
    public final boolean putDataIfAbsent(int id, BitmapData data) {
        return putDataIfAbsent(Integer.valueOf(id), data);
    }

    /**
     * Stores the bitmap data within the cache if it not exists beforehand.
     *
     * @param id the ID of the bitmap data
     * @param data the bitmap data to store in the cache
     * @return true if the bitmap was added, otherwise false
     */
    public final boolean putDataIfAbsent(Object id, BitmapData data) {
        // An existing entry is left untouched. The check itself counts as a hit or miss and
        // refreshes recency.
        if (!contains(id)) {
            putData(id, data);
            return true;
        }
        return false;
    }

    /**
     * Removes a bitmap given an id.
     *
     * @param id the identification of the bitmap to be removed
     * @return the bitmap if found and removed from cache, otherwise null
     */
    public final Bitmap remove(int id) {
        return remove(Integer.valueOf(id));
    }

    /**
     * Removes a bitmap given an id.
     *
     * @param id the identification of the bitmap to be removed
     * @return the bitmap if found and removed from cache, otherwise null
     */
    public final Bitmap remove(Object id) {
        BitmapData bd = removeData(id);
        return bd != null ? bd.getBitmap() : null;
    }

    /**
     * Removes the bitmap data for the given id.
     *
     * @param id the identification of the bitmap data to be removed
     * @return the found bitmap data or null if not found in the cache
     */
    public final BitmapData removeData(int id) {
        return removeData(Integer.valueOf(id));
    }

    /**
     * Removes the bitmap data for the given id.
     *
     * @param id the identification of the bitmap data to be removed
     * @return the found bitmap data or null if not found in the cache
     */
    public final BitmapData removeData(Object id) {
        // LruCache reports this removal through entryRemoved, so onRemovedFromCache runs for it.
        return mCache.remove(id);
    }

    /**
     * Checks if the bitmap with the id is stored in this cache.
     *
     * @param id the ID of the bitmap
     * @return {@code true} if present, otherwise {@code false}
     */
    public final boolean contains(int id) {
        return contains(Integer.valueOf(id));
    }

    /**
     * Checks if the bitmap with the id is stored in this cache.
     *
     * @param id the ID of the bitmap
     * @return true if present, otherwise false
     */
    public final boolean contains(Object id) {
        // Goes through get, so it changes recency and the hit and miss counts. Unlike getData, it
        // does not call onObtainedFromCache.
        return mCache.get(id) != null;
    }

    /**
     * Shrink the cache until it reaches the desired size.
     *
     * @param size the maximum number of bytes in the cache for its elements
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void trim(int size) {
        // LruCache.trimToSize is public only from API level 17, which the annotation records.
        // Evicted entries are reported through onRemovedFromCache.
        mCache.trimToSize(size);
    }

    /**
     * Clears the cache of bitmaps.
     */
    public final void clear() {
        mClearing = true;
        // evictAll reports every entry through entryRemoved, so onRemovedFromCache runs once per
        // cached bitmap.
        mCache.evictAll();
        mClearing = false;
    }

    /**
     * Gets the number of bytes in the cache for the saved bitmaps.
     *
     * @return the number of bytes in the cache
     */
    public final int size() {
        // This is the sum of byte sizes, not the number of entries.
        return mCache.size();
    }

    /**
     * Gets the maximum allowed sum of bitmap sizes within the cache.
     *
     * @return the max size of the cache
     */
    public final int maxSize() {
        return mCache.maxSize();
    }

    /**
     * Gets the number of cache hits since creation of the bitmap cache instance.
     *
     * @return the number of cache hits
     */
    public int hitCount() {
        // The count includes lookups made by contains, load and putIfAbsent.
        return mCache.hitCount();
    }

    /**
     * Gets the number of cache misses since creation of the bitmap cache instance.
     *
     * @return the number of cache misses
     */
    public int missCount() {
        return mCache.missCount();
    }

    /**
     * Gets the number of cache evictions since creation of the bitmap cache instance.
     *
     * @return the number of cache evictions
     */
    public int evictionCount() {
        return mCache.evictionCount();
    }

    /**
     * Returns a map, with bitmap data mapped by identifier.
     *
     * @return a map of all elements in this cache
     */
    public Map<Object, BitmapData> snapshot() {
        // Returns a copy ordered from least to most recently used. Taking it does not change
        // recency or counts.
        return mCache.snapshot();
    }

    /*
     * Utility method for calculating the max size for the cache from the given percent of the memory used.
     */
    protected static int calculateMaxSize(float percentMemory) {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // The product is a float. Narrowing to int caps it at Integer.MAX_VALUE, so oversized
        // fractions give that cap. A zero or negative result makes the LruCache constructor throw
        // IllegalArgumentException.
        return (int) (maxMemory * percentMemory);
    }

    /**
     * Method called when the bitmap must be decoded. Override this to customize the behavior.
     * All resource decoding is from
     * {@link BitmapFactory#decodeResource(Resources, int, BitmapFactory.Options)}.
     *
     * @param res the resource to use
     * @param id the id of the resource
     * @param opts the bitmap loading options
     * @return the bitmap decoded
     */
    protected Bitmap decodeResource(Resources res, int id, BitmapFactory.Options opts) {
        return BitmapFactory.decodeResource(res, id, opts);
    }

    /**
     * Method called when a new bitmap is added to the cache. Override this to customize the
     * behavior.
     *
     * @param key the bitmap identifier
     * @param value the bitmap data
     */
    protected void onAddedToCache(Object key, BitmapData value) {
    }

    /**
     * Method called when a bitmap is removed from the cache. This can happen if the bitmap is
     * explicitly removed or if it has been evicted. Override this to customize the behavior.
     *
     * @param key the bitmap identifier
     * @param value the previous bitmap data
     */
    protected void onRemovedFromCache(Object key, BitmapData value) {
    }

    /**
     * Method called when a bitmap is obtained from the cache. Override this to customize the
     * behavior.
     *
     * @param key the bitmap identifier
     * @param value the current bitmap data
     */
    protected void onObtainedFromCache(Object key, BitmapData value) {
    }

    /**
     * Bitmap data for a bitmap to be stored in the cache.
     */
    public interface BitmapData {

        /**
         * Gets the bitmap representation.
         *
         * @return the bitmap
         */
        public Bitmap getBitmap();

        /**
         * Method called to calculate the size in bytes for the bitmap data.
         * Implement this depending on what type of bitmap data you use, i.e. if
         * you have animated bitmap data you should include the size of all the
         * frames etc.
         *
         * @return the number of bytes for the bitmap data
         */
        public int onCalculateByteSize();
    }

    /**
     * Default data for bitmaps. In order to customize this one should override
     * {@link #onCalculateByteSize()} in order to include all bytes of the specific bitmap data.
     *
     * @see android.graphics.Bitmap#getAllocationByteCount()
     */
    public static class DefaultBitmapData implements BitmapData {

        private Bitmap mBitmap;

        /**
         * Constructs a default bitmap data container with given bitmap.
         *
         * @param bitmap the bitmap to use
         */
        public DefaultBitmapData(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        @Override
        public Bitmap getBitmap() {
            return mBitmap;
        }

        @Override
        public int onCalculateByteSize() {
            // Goes through getBitmap(), so a subclass that overrides it also changes the measured
            // size.
            Bitmap bitmap = getBitmap();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From API 19 this counts the whole allocation, which can exceed the visible
                // pixels when the bitmap reuses a larger buffer.
                return bitmap.getAllocationByteCount();
            }

            // Before API 19, the size is row stride times height. Example: a 100x50 ARGB_8888
            // bitmap has 400-byte rows, giving 20000 bytes.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

}
