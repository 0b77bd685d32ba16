/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses.
 */
package com.velnenor.picnic.imageio.pools;

import android.graphics.Bitmap;

import com.velnenor.picnic.DecodedImage;

/**
 * A decoded image on a mutable bitmap of a memory pool.
 */
public class DecodedImageImpl implements DecodedImage {

    private final Bitmap mBitmap;
    private DecodedImageImplMemoryPool mPool;
    private int mSourceWidth;
    private int mSourceHeight;
    private boolean mDataValid = true;
    private boolean mRecycled;

    DecodedImageImpl(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Gives the bitmap another size and config in its allocation, which must be large enough.
     */
    public void reconfigure(int width, int height, Bitmap.Config config) {
        if (mBitmap.getWidth() != width || mBitmap.getHeight() != height
                || mBitmap.getConfig() != config) {
            mBitmap.reconfigure(width, height, config);
        }
    }

    /**
     * Sets the pool that recycle() gives the image back to, and the size the image had before it
     * was scaled into this bitmap.
     */
    public void setup(DecodedImageImplMemoryPool pool, int sourceWidth, int sourceHeight) {
        mPool = pool;
        mSourceWidth = sourceWidth;
        mSourceHeight = sourceHeight;
        mDataValid = true;
        mRecycled = false;
    }

    Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public synchronized Bitmap getData() {
        return mRecycled ? null : mBitmap;
    }

    @Override
    public synchronized void invalidateData() {
        mDataValid = false;
    }

    /**
     * @return false once the client has changed the bitmap
     */
    public synchronized boolean isDataValid() {
        return mDataValid;
    }

    @Override
    public void recycle() {
        DecodedImageImplMemoryPool pool;
        synchronized (this) {
            if (mRecycled) {
                return;
            }
            mRecycled = true;
            pool = mPool;
        }
        if (pool != null) {
            pool.recycle(this);
        } else {
            mBitmap.recycle();
        }
    }

    @Override
    public int getSourceWidth() {
        return mSourceWidth;
    }

    @Override
    public int getSourceHeight() {
        return mSourceHeight;
    }
}
