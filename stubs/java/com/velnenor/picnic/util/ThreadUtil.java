/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses. Images are
 * fetched over http(s) with HttpURLConnection or read from an app resource, decoded with
 * BitmapFactory, scaled to the requested size and kept in a disk cache with their thumbnails.
 */
package com.velnenor.picnic.util;

/**
 * Thread placement of the image cache's workers. The library pins its workers to cores through a
 * native library; the stand-in has none, so it only lowers the workers' priority to background
 * when background affinity is enabled.
 */
public final class ThreadUtil {

    private static volatile boolean sBackgroundAffinityEnabled;

    private ThreadUtil() {
    }

    /**
     * @param cpu the core for the calling thread, -1 for any
     */
    public static void setThreadAffinity(int cpu) {
        if (cpu < -1) {
            throw new IllegalArgumentException("Bad cpu " + cpu);
        }
    }

    public static void setBackgroundAffinityEnabled(boolean enabled) {
        sBackgroundAffinityEnabled = enabled;
    }

    public static boolean isBackgroundAffinityEnabled() {
        return sBackgroundAffinityEnabled;
    }
}
