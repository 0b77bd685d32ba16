package com.velnenor.runtimeskinning;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The public API for runtime skinning. The state is in a static field so it can
 * be shared by all instances of this class in the process.
 */
public class RuntimeSkinningHelper {

    private static final String TAG = "com.velnenor.runtimeskinning";

    /**
     * Order matters: init() takes the first factory whose isApplicable() returns true, so a more
     * specific factory must come before the more general ones after it.
     */
    private static final SkinGlueFactory[] FACTORIES = {
            new OmsSkinGlueFactory(),
            new Rev4SkinGlueFactory(),
            new Rev3aSkinGlueFactory(),
            new Rev3SkinGlueFactory()
    };

    /**
     * Shared across all instances. Once init() has set it, any later init() call must pass a
     * context with the same application context, or it throws. reset() does not clear it.
     */
    private static Context sContext;
    /**
     * Shared across all instances. After init() it is never null: it is either produced by a
     * factory or set to SkinGlue.DISABLED.
     */
    private static SkinGlue sSkinGlue;

    /**
     * Instantiates a new RuntimeSkinningHelper.
     */
    public RuntimeSkinningHelper() {
    }

    /**
     * @param skinGlue The SkinGlue implementation to use
     */
    RuntimeSkinningHelper(SkinGlue skinGlue) {
        // Sets the shared glue for every instance. Because init() only probes the factories while
        // this is null, an injected glue replaces factory selection until reset() is called.
        sSkinGlue = skinGlue;
    }

    /**
     * Initialize the helper.
     *
     * @param context The context
     * @throws IllegalArgumentException if the context doesn't belong to the first app that called
     *                                  this method
     * @throws NullPointerException if the context is null
     */
    public void init(Context context) {
        synchronized (RuntimeSkinningHelper.class) {
            if (context == null) {
                throw new NullPointerException();
            }
            Context appContext = context.getApplicationContext();
            if (sContext != null && sContext != appContext) {
                throw new IllegalArgumentException("The context doesn't belong to the first app "
                        + "that made the call");
            }
            sContext = appContext;
            // The factories are probed only once. Later calls keep the glue that was chosen first.
            if (sSkinGlue == null) {
                for (SkinGlueFactory factory : FACTORIES) {
                    if (factory.isApplicable(sContext)) {
                        // The factory is initialised before produceInstance(), so the instance is
                        // built from a factory that already has the context.
                        factory.init(sContext);
                        sSkinGlue = factory.produceInstance();
                        return;
                    }
                }
                // Reached only when no factory applies. The fallback means callers never get a
                // null glue.
                sSkinGlue = SkinGlue.DISABLED;
            }
        }
    }

    /**
     * Resets all of the state, including the skin glue instance.
     */
    public void reset() {
        synchronized (RuntimeSkinningHelper.class) {
            // After this, the next getSkinGlue() call probes the factories again. The stored
            // context stays, so it still has to come from the same app.
            if (sSkinGlue != null) {
                sSkinGlue.reset();
                sSkinGlue = null;
            }
        }
    }

    /**
     * This method returns whether or not an app is a skin package or not.
     *
     * @param context    The context of the app.
     * @param skinPackage The {@link android.content.pm.PackageInfo} of the package to inquire upon
     * @return {@code true} if the package is a skin, {@code false} otherwise.
     * @throws RemoteException      if support system throws exception.
     * @throws NullPointerException if params are null.
     */
    public boolean isSkin(Context context, PackageInfo skinPackage) throws RemoteException,
            NullPointerException {
        if(context == null || skinPackage == null) {
            throw new NullPointerException();
        }

        SkinGlue skinGlue = getSkinGlue(context);
        // The skin status is looked up for the user this process runs as.
        return skinGlue.isSkin(context, skinPackage, skinGlue.myUserId(context));
    }

    /**
     * This method returns the currently active skin package or null if none is active or the
     * active skin can't be found.
     *
     * @param context The context of the app.
     * @return {@code PackageInfo} object of the package that is skinning the phone or null if none
     * is active.
     * @throws RemoteException      If support system throws exception.
     * @throws NullPointerException If params are null
     */
    public PackageInfo getCurrentSkin(Context context) throws RemoteException,
            NullPointerException {
        if(context == null) {
            throw new NullPointerException();
        }

        SkinGlue skinGlue = getSkinGlue(context);
        String activeSkin = skinGlue.getSkin(context, skinGlue.myUserId(context));
        PackageInfo result = null;

        // A null or empty skin name means no skin is active, so null is returned.
        if (!TextUtils.isEmpty(activeSkin)) {
            PackageManager packageManager = context.getPackageManager();
            try {
                result = packageManager
                        .getPackageInfo(activeSkin, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing since it is better if null is returned
            }
        }

        return result;
    }

    /**
     * To know if the skin configuration changed.
     *
     * @param context       The context of the app.
     * @param updatedConfig The configuration values that have changed
     * @return {@code true} if the skin configuration changed, otherwise {@code false}
     * @throws RemoteException      If support system throws exception
     * @throws NullPointerException If param {@code context} is null
     * @see android.content.res.Configuration
     */
    public boolean isSkinConfigurationChanged(Context context, int updatedConfig)
            throws RemoteException {
        if(context == null) {
            throw new NullPointerException();
        }

        SkinGlue skinGlue = getSkinGlue(context);
        return skinGlue.isSkinConfigurationChanged(context, updatedConfig);
    }

    /**
     * If user skinning is possible on this device.
     *
     * @param context Context of the app
     * @return {@code true} if user skinning is possible, otherwise return {@code false}
     * @throws RemoteException      If support system throws exception
     * @throws NullPointerException If param {@code context} is null
     */
    public boolean isUserSkinningAvailable(Context context) throws RemoteException {
        if(context == null) {
            throw new NullPointerException();
        }

        // Null was already rejected above, so init() cannot throw NullPointerException here.
        SkinGlue skinGlue = getSkinGlue(context);
        return skinGlue.isUserSkinningAvailable();
    }

    /**
     * If the device supports that we have only overlay parts of a skin containing only the
     * differences to the device theme.
     */
    public boolean supportsSelectiveOverlaying(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }

        SkinGlue skinGlue = getSkinGlue(context);
        return skinGlue.supportsSelectiveOverlaying();
    }

    /**
     * Whether skins can be installed on this device.
     * @param context Context of the app
     * @return true if skins can be installed
     * @throws NullPointerException if param {@code context} is null
     */
    public boolean supportsInstallableSkins(Context context) throws NullPointerException {
        if (context == null) {
            throw new NullPointerException();
        }
        SkinGlue skinGlue = getSkinGlue(context);
        return skinGlue.supportsInstallableSkins(context);
    }

    final SkinGlue getSkinGlue(Context context) {
        // Runs init() on every call. This is cheap once the glue is set, but it still throws if
        // the context belongs to another app than the first one.
        synchronized (RuntimeSkinningHelper.class) {
            init(context);
            return sSkinGlue;
        }
    }

    public String getDefaultSkin(Context context) {
        // There is no explicit null check here. A null context makes init() throw
        // NullPointerException.
        SkinGlue skinGlue = getSkinGlue(context);
        return skinGlue.getDefaultSkin(context);
    }

    /**
     * Get the {@link SkinnedResources} of the given skin on the given target app to spawn a
     * {@link Context} on, for an actual theme change to occur.
     *
     * @param skinPkg The package name of the skin
     * @param targetPkg The package name of the target application
     * @param context A context used to look up the packages
     * @return A {@link SkinnedResources} to spawn a new context that causes a theme change
     * @throws RuntimeSkinningException When the theme change can't occur
     */
    @NonNull
    public SkinnedResources getSkinnedResources(@NonNull String skinPkg, @NonNull String targetPkg,
            @NonNull Context context) throws RuntimeSkinningException {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getPackageInfo(targetPkg,
                    PackageManager.GET_META_DATA).applicationInfo;
            Resources targetResources = context.getPackageManager()
                    .getResourcesForApplication(appInfo);
            List<String> overlayPaths = getSkinOverlayPaths(context, skinPkg, targetPkg);

            Map<String, String> allowedResourcesToOverlay = new ArrayMap<>();
            List<Pair<String, Resources>> overlaidResources = new ArrayList<>();

            // With no overlay paths, the result has empty overlay and allowed-resource
            // collections, and the target resources are left unskinned.
            if (overlayPaths != null) {
                // As soon as we have overlays, we can parse the list of resources that the skin
                // wants to replace
                for (String path : overlayPaths) {
                    // Create Resources containing just the assets (overlays) from the path
                    Pair<String, Resources> skinPkgToResources = createOverlayResources(path,
                            targetResources.getDisplayMetrics(), targetResources.getConfiguration());
                    // Overlays that fail to load are skipped, so one bad path does not stop the
                    // others from loading.
                    if (skinPkgToResources != null) {
                        overlaidResources.add(skinPkgToResources);
                    }
                }

                // If parsing fails, the allowed map stays empty, but the overlays that did load
                // are still returned.
                try {
                    allowedResourcesToOverlay = OverlayExtractor
                            .getResourcesAllowedToOverlay(targetResources, appInfo);
                } catch (XmlPullParserException | IOException e) {
                    Log.e(TAG, "Failed to parse which resources are allowed to overlay", e);
                }
            }

            return new SkinnedResources(targetPkg, targetResources, overlaidResources,
                    allowedResourcesToOverlay);

        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeSkinningException(e);
        }
    }

    @Nullable
    private Pair<String, Resources> createOverlayResources(@NonNull String overlayPath,
            @NonNull DisplayMetrics displayMetrics, @NonNull Configuration configuration) {
        try {
            ExceptionHandler handler = new ExceptionHandler();
            AssetManager assetManager = AssetManagerUtils.getAssetManager();
            int cookie = AssetManagerUtils.addAssetPath(assetManager, overlayPath, handler);
            // Throws any exception the handler caught inside addAssetPath. This lets the catch
            // below log it instead of going on with a half-built AssetManager.
            handler.reThrow();

            // A result of zero or below is treated as a failed add. A positive value is passed on
            // to getPackageName to identify the added package.
            if (cookie > 0) {
                Resources resources = new Resources(assetManager, displayMetrics, configuration);
                String skinPkg = OverlayExtractor.getPackageName(resources, cookie);
                return new Pair<>(skinPkg, resources);
            }
        } catch (RemoteException | XmlPullParserException | IOException e) {
            Log.e(TAG, "Failed to create overlay resources of " + overlayPath, e);
        }
        // Returns null both when the path could not be added and when an exception was logged.
        return null;
    }

    /**
     * Get paths to the overlays of the given skin for the given target application.
     *
     * @return a list of the paths to the skin overlays
     * @throws PackageManager.NameNotFoundException
     */
    private static List<String> getSkinOverlayPaths(@NonNull Context context,
            @NonNull String skinPkg, @NonNull String targetPkg)
            throws PackageManager.NameNotFoundException {
            return OverlayExtractor.getSkinOverlayPaths(context, skinPkg, targetPkg);
    }
}
