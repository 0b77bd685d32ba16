/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses.
 */
package com.velnenor.picnic.imageio.pools;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The default memory pool: keeps recycled bitmaps up to a byte limit, and reuses one for a request
 * when its allocation fits the request with at most maxWaste bytes to spare.
 */
public class BitmapMemoryPool implements DecodedImageImplMemoryPool {

    private final long mMaxPoolSize;
    private final long mMinFreeMemory;
    private final int mMaxWaste;
    private final List<DecodedImageImpl> mFree = new ArrayList<DecodedImageImpl>();
    private long mFreeBytes;

    public BitmapMemoryPool(long maxPoolSize, long minFreeMemory, int maxWaste) {
        mMaxPoolSize = maxPoolSize;
        mMinFreeMemory = minFreeMemory;
        mMaxWaste = maxWaste;
    }

    @Override
    public synchronized DecodedImageImpl get(int width, int height, Bitmap.Config config) {
        long needed = (long) width * height * bytesPerPixel(config);
        Iterator<DecodedImageImpl> it = mFree.iterator();
        while (it.hasNext()) {
            DecodedImageImpl image = it.next();
            int size = image.getBitmap().getAllocationByteCount();
            if (size >= needed && size - needed <= mMaxWaste) {
                it.remove();
                mFreeBytes -= size;
                image.reconfigure(width, height, config);
                image.getBitmap().eraseColor(0);
                return image;
            }
        }
        return new DecodedImageImpl(Bitmap.createBitmap(width, height, config));
    }

    @Override
    public synchronized void recycle(DecodedImageImpl image) {
        Bitmap bitmap = image.getBitmap();
        int size = bitmap.getAllocationByteCount();
        Runtime rt = Runtime.getRuntime();
        long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        if (!bitmap.isRecycled() && mFreeBytes + size <= mMaxPoolSize && free >= mMinFreeMemory) {
            mFree.add(image);
            mFreeBytes += size;
        } else {
            bitmap.recycle();
        }
    }

    @Override
    public synchronized void clear() {
        for (DecodedImageImpl image : mFree) {
            image.getBitmap().recycle();
        }
        mFree.clear();
        mFreeBytes = 0;
    }

    private static int bytesPerPixel(Bitmap.Config config) {
        switch (config) {
            case ALPHA_8:
                return 1;
            case RGB_565:
            case ARGB_4444:
                return 2;
            case RGBA_F16:
                return 8;
            default:
                return 4;
        }
    }
}
