package com.velnenor.runtimeskinning;

import android.content.res.AssetManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Builds AssetManagers holding chosen APKs, through the framework members the public API hides.
 */
class AssetManagerUtils {

    private static Method sAddAssetPath;

    /**
     * @return a new, empty AssetManager
     * @throws IllegalStateException if the framework doesn't allow it
     */
    static AssetManager getAssetManager() {
        try {
            Constructor<AssetManager> constructor = AssetManager.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't create an AssetManager", e);
        }
    }

    /**
     * Adds the APK at the path to the AssetManager.
     *
     * @return the cookie of the added APK, 0 if it couldn't be added; a failure of the call
     *         itself is given to the handler
     */
    static int addAssetPath(AssetManager assetManager, String path, ExceptionHandler handler) {
        if (sAddAssetPath == null) {
            sAddAssetPath = ReflectionUtils.getMethod(AssetManager.class, "addAssetPath",
                    int.class, String.class);
        }
        Integer cookie = ReflectionUtils.invokeMethod(sAddAssetPath, assetManager, handler,
                Integer.class, path);
        return cookie != null ? cookie : 0;
    }
}
