/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses. Images are
 * fetched over http(s) with HttpURLConnection or read from an app resource, decoded with
 * BitmapFactory, scaled to the requested size and kept in a disk cache with their thumbnails.
 */
package com.velnenor.picnic;

/**
 * Why a request or task failed.
 */
public class ErrorInfo {
    private final String mMessage;
    private final Throwable mCause;

    public ErrorInfo(String message, Throwable cause) {
        mMessage = message;
        mCause = cause;
    }

    @Override
    public String toString() {
        return mCause != null ? mMessage + ": " + mCause : mMessage;
    }
}
