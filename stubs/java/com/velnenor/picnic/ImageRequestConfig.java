/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses. Images are
 * fetched over http(s) with HttpURLConnection or read from an app resource, decoded with
 * BitmapFactory, scaled to the requested size and kept in a disk cache with their thumbnails.
 */
package com.velnenor.picnic;

import android.graphics.Bitmap;

/**
 * The size and form an image is wanted in. The image is scaled down to fit inside the size,
 * keeping its aspect ratio; it is never scaled up.
 */
public class ImageRequestConfig {
    final int mWidth;
    final int mHeight;
    final boolean mUseThumbnailAlpha;
    final boolean mForceThumbnailCaching;
    final Bitmap.Config mConfig;

    private ImageRequestConfig(Builder b) {
        mWidth = b.mWidth;
        mHeight = b.mHeight;
        mUseThumbnailAlpha = b.mUseThumbnailAlpha;
        mForceThumbnailCaching = b.mForceThumbnailCaching;
        mConfig = b.mConfig;
    }

    public static class Builder {
        private final int mWidth;
        private final int mHeight;
        private boolean mUseThumbnailAlpha;
        private boolean mForceThumbnailCaching;
        private Bitmap.Config mConfig = Bitmap.Config.ARGB_8888;

        public Builder(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        /**
         * Stored thumbnails keep their alpha (PNG) instead of being JPEG.
         */
        public Builder setUseThumbnailAlpha(boolean useAlpha) {
            mUseThumbnailAlpha = useAlpha;
            return this;
        }

        /**
         * The scaled image is stored as a thumbnail, so the next request for that size is
         * decoded from it.
         */
        public Builder setForceThumbnailCaching(boolean force) {
            mForceThumbnailCaching = force;
            return this;
        }

        public Builder setConfig(Bitmap.Config config) {
            mConfig = config;
            return this;
        }

        public ImageRequestConfig create() {
            return new ImageRequestConfig(this);
        }
    }
}
