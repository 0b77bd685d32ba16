package com.velnenor.entrance.sdk.internal.entranceserver;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.util.Log;

import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.net.EntranceSyncContext;
import com.velnenor.entrance.sdk.util.GsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A factory creating default entrance server objects.
 */
public class EntranceServerFactory {

    /**
     * A synchronisation context that is not based on a server. Useful for putting key values to
     * be used in calls to the server.
     */
    private static class StoredSyncContext extends EntranceSyncContext {
        /**
         * This sync context is seeded only from the given map.
         */
        public StoredSyncContext(Map<String, String> defaultValues) {
            super(defaultValues);
        }
        @Override public String getRootUrl() {
            return "";
        }
    }

    /**
     * This flag is process-wide. compareAndSet lets only the first caller install the cache, even
     * if installation then fails, so a failed install is not retried.
     */
    private static final AtomicBoolean sHttpResponseCacheInstalled = new AtomicBoolean(false);
    /**
     * This is the maximum cache size in bytes: 100 * 1000 = 100,000 bytes, about 98 KiB.
     */
    private static final int HTTP_CACHE_SIZE = 100 * 1000;


    /**
     * Creates an entrance server.
     *
     * <p>This method is thread safe and can be called several times with different context objects
     * for different servers.
     * Servers created by different calls to this method share a global http cache.
     *
     * @param context The context this server should work in.
     * @return An entrance server. This server implementation will cache its results.
     */
    public static EntranceServer createEntranceServer(Context context) {

        // Sync values come from local storage at creation time, and offline fallback is off for
        // servers made this way.
        Map<String, String> variables = DataSources.localStorage(context).getSyncContextValues();
        EntranceSyncContext syncContext = new StoredSyncContext(variables);
        return createEntranceServer(context, syncContext, false);
    }


    /**
     * Creates an entrance server.
     *
     * <p>This method is thread safe and can be called several times with different context objects
     * for different servers.
     * Servers created by different calls to this method share a global http cache.
     *
     * The returned server will execute list and service requests in a background thread.
     *
     * @param context The context this server should work in. Application context should be enough.
     * @param syncContext The synchronization context to start with. To set what server to use etc.
     * @param offlineFallbackEnabled set to {@code true} if it is allowed to use files packaged with
     *                               the application as fallback files if the server can't be
     *                               reached.
     * @return An entrance server. This server implementation will cache its results.
     */
    public static EntranceServer createEntranceServer(Context context,
            EntranceSyncContext syncContext, boolean offlineFallbackEnabled) {
        EntranceServer server  =  new DefaultEntranceServer(context, syncContext,
                GsonUtil.getGson(), offlineFallbackEnabled);
        // The cache is installed on the first server creation, in the cache directory of that
        // first context. Later contexts do not change it.
        installHttpResponseCache(context);
        // The blocking server is wrapped so getService and getList run on a background executor.
        return new MultiThreadedEntranceServer(server);
    }


    private static void installHttpResponseCache(Context context) {
        // The cache is installed only once per process
        if (sHttpResponseCacheInstalled.compareAndSet(false, true)) {
            try {
                File cacheDir = new File(context.getCacheDir(), "httpcache");
                HttpResponseCache.install(cacheDir, HTTP_CACHE_SIZE);
            } catch (IOException e) {
                Log.w("Http Cache", "Unable to install http cache", e);
            }
        }
    }

}
