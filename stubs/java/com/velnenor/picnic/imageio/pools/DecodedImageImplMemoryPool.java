/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses.
 */
package com.velnenor.picnic.imageio.pools;

import android.graphics.Bitmap;

/**
 * Gives the bitmaps that images are decoded into, and takes them back for reuse.
 */
public interface DecodedImageImplMemoryPool {
    DecodedImageImpl get(int width, int height, Bitmap.Config config);

    void recycle(DecodedImageImpl image);

    void clear();
}
