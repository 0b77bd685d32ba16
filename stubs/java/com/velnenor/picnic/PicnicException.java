/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses. Images are
 * fetched over http(s) with HttpURLConnection or read from an app resource, decoded with
 * BitmapFactory, scaled to the requested size and kept in a disk cache with their thumbnails.
 */
package com.velnenor.picnic;

public class PicnicException extends Exception {
    public PicnicException(String message) {
        super(message);
    }
}
