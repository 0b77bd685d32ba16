/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses. Images are
 * fetched over http(s) with HttpURLConnection or read from an app resource, decoded with
 * BitmapFactory, scaled to the requested size and kept in a disk cache with their thumbnails.
 */
package com.velnenor.picnic;

import java.util.List;

/**
 * The images in the disk cache that a query found, each with its stored thumbnails.
 */
public class CacheQueryResult {
    private final List<ImageDescription> mImages;

    public CacheQueryResult(List<ImageDescription> images) {
        mImages = images;
    }

    public int getNumImages() {
        return mImages.size();
    }

    public ImageDescription getImage(int index) {
        return mImages.get(index);
    }

    public static class ImageDescription {
        private final String mKey;
        private final List<Thumbnail> mThumbnails;

        public ImageDescription(String key, List<Thumbnail> thumbnails) {
            mKey = key;
            mThumbnails = thumbnails;
        }

        public int getNumThumbnails() {
            return mThumbnails.size();
        }

        public Thumbnail getThumbnail(int index) {
            return mThumbnails.get(index);
        }
    }

    public static class Thumbnail {
        private final int mWidth;
        private final int mHeight;

        public Thumbnail(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }
}
