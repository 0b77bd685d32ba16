/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses. Images are
 * fetched over http(s) with HttpURLConnection or read from an app resource, decoded with
 * BitmapFactory, scaled to the requested size and kept in a disk cache with their thumbnails.
 */
package com.velnenor.picnic;

/**
 * A request for one image.
 */
public class ImageRequest {
    final String mUri;
    final ImageRequestConfig mConfig;
    final ImageCache.ImageListener mListener;
    String mCacheKey;
    Object mRequestObject;

    public ImageRequest(String uri, ImageRequestConfig config, ImageCache.ImageListener listener) {
        mUri = uri;
        mConfig = config;
        mListener = listener;
        mCacheKey = uri;
    }

    /**
     * The key the image is stored under in the disk cache; the URI when not set.
     */
    public ImageRequest setCacheKey(String key) {
        mCacheKey = key;
        return this;
    }

    /**
     * Given back to the listener with the result.
     */
    public ImageRequest setRequestObject(Object requestObject) {
        mRequestObject = requestObject;
        return this;
    }
}
