package com.velnenor.entrance.sdk.internal;

import android.content.Context;

import com.velnenor.entrance.sdk.internal.install.InstallElementProvider;
import com.velnenor.entrance.sdk.internal.storage.CacheStorage;
import com.velnenor.entrance.sdk.internal.storage.ContentProviderStorage;
import com.velnenor.entrance.sdk.internal.storage.LocalSeenItemCache;
import com.velnenor.entrance.sdk.internal.storage.LocalSeenItemCacheImpl;
import com.velnenor.entrance.sdk.internal.storage.LocalStorageListProvider;
import com.velnenor.entrance.sdk.internal.updatecenter.UpdateCenterListProvider;

/**
 * Root class for accessing data sources. Each source is created lazily and shared.
 */
public abstract class DataSources {

    /**
     * Each instance is created on the first call of its factory and kept for the life of the
     * process. The context passed in later calls is ignored.
     */
    private static LocalStorageListProvider sLocalStorageInstance;
    private static UpdateCenterListProvider sUpdateCenterInstance;
    private static InstallElementProvider sInstallInstance;
    private static LocalSeenItemCache sLocalSeenItemCacheInstance;

    /**
     * The local card storage container. Factory method.
     * @param context The context to use.
     * @return A list provider.
     */
    public static synchronized LocalStorageListProvider localStorage(Context context) {
        // Because the method is synchronized, the null check and the creation are atomic, so only
        // one instance is ever built.
        if (sLocalStorageInstance == null) {
            // The application context is kept so the singleton does not hold on to a shorter-lived
            // context such as an Activity.
            sLocalStorageInstance = new CacheStorage(
                new ContentProviderStorage(context.getApplicationContext()));
        }
        return sLocalStorageInstance;
    }


    /**
     * The update center item provider. Factory method.
     * @param context The context to use.
     * @return A provider.
     */
    public static synchronized UpdateCenterListProvider updateCenter(Context context) {
        if (sUpdateCenterInstance == null) {
            sUpdateCenterInstance =
                    new UpdateCenterListProvider(context.getApplicationContext());
        }
        return sUpdateCenterInstance;
    }


    /**
     * The item provider for installed items. Factory method.
     * @param context The context to use.
     * @return A provider.
     */
    public static synchronized InstallElementProvider installs(Context context) {
        if(sInstallInstance == null) {
            sInstallInstance = new InstallElementProvider(context.getApplicationContext());
        }
        return sInstallInstance;
    }


    /**
     * Local cache of what items are already seen by the user. Factory method.
     * @param context The context to use.
     * @return A cache container.
     */
    public static synchronized LocalSeenItemCache localSeenItemCache(Context context) {
        if(sLocalSeenItemCacheInstance == null) {
            // This wraps the same shared local storage instance. Calling localStorage here is fine
            // because both methods lock the same class monitor, which is reentrant.
            sLocalSeenItemCacheInstance =
                new LocalSeenItemCacheImpl(DataSources.localStorage(context));
        }
        return sLocalSeenItemCacheInstance;
    }

}
