/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses. Images are
 * fetched over http(s) with HttpURLConnection or read from an app resource, decoded with
 * BitmapFactory, scaled to the requested size and kept in a disk cache with their thumbnails.
 */
package com.velnenor.picnic;

/**
 * How long a downloaded image is used before it is fetched again.
 */
public class HttpCacheConfig {
    final int mDefaultExpireTimeSec;
    final int mMinExpireTimeSec;
    final int mMaxStaleSec;
    boolean mOfflineMode;

    /**
     * @param defaultExpireTimeSec life of an image whose response gives no max-age
     * @param minExpireTimeSec shortest life of any image
     * @param maxStaleSec how long after its life an image may still be used when it cannot be
     *                    fetched again
     */
    public HttpCacheConfig(int defaultExpireTimeSec, int minExpireTimeSec, int maxStaleSec) {
        mDefaultExpireTimeSec = defaultExpireTimeSec;
        mMinExpireTimeSec = minExpireTimeSec;
        mMaxStaleSec = maxStaleSec;
    }

    /**
     * In offline mode nothing is fetched: only images in the disk cache are given, whatever
     * their age.
     */
    public void setOfflineMode(boolean offlineMode) {
        mOfflineMode = offlineMode;
    }

    /**
     * @param maxAgeSec the response's max-age, or -1 when it gave none
     * @return how long an image fetched with that max-age may be used, in milliseconds
     */
    long getLifeMillis(long maxAgeSec) {
        long life = maxAgeSec >= 0 ? maxAgeSec : mDefaultExpireTimeSec;
        return Math.max(life, mMinExpireTimeSec) * 1000L;
    }
}
