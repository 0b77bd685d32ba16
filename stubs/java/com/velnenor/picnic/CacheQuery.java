/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses. Images are
 * fetched over http(s) with HttpURLConnection or read from an app resource, decoded with
 * BitmapFactory, scaled to the requested size and kept in a disk cache with their thumbnails.
 */
package com.velnenor.picnic;

/**
 * A query of the disk cache.
 */
public class CacheQuery {
    final String mKey;

    private CacheQuery(String key) {
        mKey = key;
    }

    public static class Builder {
        private String mKey;

        /**
         * Only images stored under this key.
         */
        public Builder filterKey(String key) {
            mKey = key;
            return this;
        }

        public CacheQuery create() {
            return new CacheQuery(mKey);
        }
    }
}
