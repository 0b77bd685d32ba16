/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses. Images are
 * fetched over http(s) with HttpURLConnection or read from an app resource, decoded with
 * BitmapFactory, scaled to the requested size and kept in a disk cache with their thumbnails.
 */
package com.velnenor.picnic;

import java.io.File;

/**
 * Sizes and places of an image cache.
 */
public class ImageCacheConfig {
    public final File cacheDirectory;
    public final int thumbnailQuality;
    public final int maxDiskCacheSize;
    public final int maxThumbnailsPerImage;
    public final int maxMemoryPoolSize;
    public final int minFreeMemory;
    public final int maxPoolWaste;

    private ImageCacheConfig(Builder b) {
        cacheDirectory = b.mCacheDirectory;
        thumbnailQuality = b.mThumbnailQuality;
        maxDiskCacheSize = b.mMaxDiskCacheSize;
        maxThumbnailsPerImage = b.mMaxThumbnailsPerImage;
        maxMemoryPoolSize = b.mMaxMemoryPoolSize;
        minFreeMemory = b.mMinFreeMemory;
        maxPoolWaste = b.mMaxPoolWaste;
    }

    public static class Builder {
        private File mCacheDirectory;
        private int mThumbnailQuality = 90;
        private int mMaxDiskCacheSize = 10 * 1024 * 1024;
        private int mMaxThumbnailsPerImage;
        private int mMaxMemoryPoolSize;
        private int mMinFreeMemory;
        private int mMaxPoolWaste;

        /**
         * Directory for downloads in progress.
         */
        public Builder setCacheDirectory(File dir) {
            mCacheDirectory = dir;
            return this;
        }

        /**
         * JPEG quality (0..100) of stored thumbnails without alpha.
         */
        public Builder setThumbnailQuality(int quality) {
            mThumbnailQuality = quality;
            return this;
        }

        /**
         * @param maxDiskCacheSize bytes the disk cache may hold before the least recently used
         *                         images are removed
         * @param maxThumbnailsPerImage thumbnails kept per image, 0 for no limit
         * @param maxMemoryPoolSize bytes of recycled bitmaps the memory pool keeps for reuse
         */
        public Builder setDefaultConfig(int maxDiskCacheSize, int maxThumbnailsPerImage,
                int maxMemoryPoolSize) {
            mMaxDiskCacheSize = maxDiskCacheSize;
            mMaxThumbnailsPerImage = maxThumbnailsPerImage;
            mMaxMemoryPoolSize = maxMemoryPoolSize;
            return this;
        }

        /**
         * The memory pool keeps no recycled bitmap while less heap than this is free.
         */
        public Builder setMinFreeMemory(int bytes) {
            mMinFreeMemory = bytes;
            return this;
        }

        /**
         * Bytes a pooled bitmap may be larger than a request and still be reused for it.
         */
        public Builder setMaxPoolWaste(int bytes) {
            mMaxPoolWaste = bytes;
            return this;
        }

        public ImageCacheConfig create() {
            return new ImageCacheConfig(this);
        }
    }
}
