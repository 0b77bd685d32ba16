package com.velnenor.entrance.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

/**
 * Helper class for managing a common bitmap
 * instead of creating bitmap through out the lifecycle of instances.
 */
@SuppressLint("NewApi")
public class TempBitmap {
    /**
     * One bitmap shared by every caller in the process. Any caller may draw into it, so no one can
     * rely on its contents or keep it across another caller's use.
     */
    private static Bitmap sTempBitmap;

    /**
     * Instructs this class to allocate a bitmap with the given params.
     * @param width the width of the bitmap
     * @param height the height of the bitmap
     */
    public static synchronized void allocate(int width, int height) {
        // Replaces the bitmap rather than reusing it. Anyone still holding the old one keeps a
        // valid but unshared bitmap.
        sTempBitmap = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Gets the allocated bitmap.
     * @throws IllegalStateException If no initial allocation has been made
     * Use {@link TempBitmap#allocate(int, int)} or
     *  {@link TempBitmap#get(int, int)} instead.
     */
    public static synchronized Bitmap get() {
        if (sTempBitmap == null) {
            throw new IllegalStateException("Bitmap not allocated");
        }
        return sTempBitmap;
    }

    /**
     * Gets the allocated bitmap, allocating a new one if none exists or it is too small.
     * @param minWidth the minimum width of the returned bitmap
     * @param minHeight the minimum height of the returned bitmap
     * @return the shared bitmap.
     */
    public static synchronized Bitmap get(int minWidth, int minHeight) {
        // The bitmap may be larger than asked for, so callers must use their own sizes. A new one
        // gets exactly the requested size, not the larger of old and new. For example, holding
        // 100x200 and asking for 150x50 yields 150x50.
        if (sTempBitmap == null
                || sTempBitmap.getWidth() < minWidth
                || sTempBitmap.getHeight() < minHeight) {
            allocate(minWidth, minHeight);
        }
        return sTempBitmap;
    }

    /**
     * Discards the bitmap.
     */
    public static synchronized void destroy() {
        // After this, get() throws until allocate or get(int, int) runs again.
        sTempBitmap = null;
    }
}
