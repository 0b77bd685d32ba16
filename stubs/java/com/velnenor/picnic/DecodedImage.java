/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses. Images are
 * fetched over http(s) with HttpURLConnection or read from an app resource, decoded with
 * BitmapFactory, scaled to the requested size and kept in a disk cache with their thumbnails.
 */
package com.velnenor.picnic;

import android.graphics.Bitmap;

/**
 * A decoded (and scaled) image. Its bitmap belongs to the image cache's memory pool and goes back
 * there on recycle().
 */
public interface DecodedImage {
    /**
     * @return the bitmap, or null once recycled
     */
    Bitmap getData();

    /**
     * Tells that the client has changed the bitmap, so it no longer holds the decoded image.
     */
    void invalidateData();

    void recycle();

    /**
     * @return the size of the image before it was scaled
     */
    int getSourceWidth();

    int getSourceHeight();
}
