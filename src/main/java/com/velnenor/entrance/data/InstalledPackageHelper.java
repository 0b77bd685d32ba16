package com.velnenor.entrance.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velnenor.flix.debug.Logx;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper that does lookups of installed packages.
 *
 */
public class InstalledPackageHelper {

    private static final boolean DEBUG = true;

    /**
     * Built once, so the installed-package map is a snapshot. Packages installed or updated later
     * are not seen until reset().
     */
    private static InstalledPackageHelper sInstance = null;

    /**
     * An empty map by default, so lookups answer "not installed" if the package query fails.
     */
    private Map<String, Integer> mInstalledApps = Collections.emptyMap();

    /**
     * Creates an InstalledPackageHelper.
     *
     * @param context
     *            Context
     */
    private InstalledPackageHelper(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = null;
        try {
            // On any failure the map stays empty and every package reads as not installed.
            packages = pm.getInstalledPackages(0);
        } catch (Exception e) {
            Logx.w("Failed getting installed packages.");
        }

        if (packages != null) {
            if (DEBUG) {
                Logx.d("Installed packages: " + packages.size());
            }
            mInstalledApps = new HashMap<String, Integer>(packages.size());
            for (PackageInfo pi : packages) {
                mInstalledApps.put(pi.packageName, pi.versionCode);
            }
        }
    }

    /**
     * Return the instance of the InstalledPackageHelper.
     *
     * @param context
     *            Context
     * @return the InstalledPackageHelper.
     */
    public synchronized static InstalledPackageHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstalledPackageHelper(context);
        }
        return sInstance;
    }

    /**
     * Is a package installed.
     *
     * @param packageName
     *            Name of package
     * @return true if package is installed
     */
    public boolean isInstalled(final String packageName) {
        if (packageName == null) {
            return false;
        } else {
            return mInstalledApps.containsKey(packageName);
        }
    }

    /**
     * Get the version number of a package.
     *
     * @param packageName
     *            Name of package
     * @return version number or -1 if not installed
     */
    public int getVersionNumber(final String packageName) {
        // Returns -1 for null or unknown names. The map is read only after the key is confirmed
        // present.
        return isInstalled(packageName) ? mInstalledApps.get(packageName) : -1;
    }

    /**
     * Returns version code for the given package. See
     * {@link PackageManager#getPackageInfo(String, int)}.
     *
     * @param context
     *            Context
     * @param packageName
     *            package name
     * @return the package version code or -1 if package not found
     */
    public static int getPackageVersionNumber(final Context context, final String packageName) {
        // Once a snapshot exists it is used instead of a live query, even for packages changed
        // since.
        final InstalledPackageHelper instance = sInstance;
        if (instance != null) {
            return instance.getVersionNumber(packageName);
        }
        final PackageManager packageManager = context.getPackageManager();
        int versionCode = -1;
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException exp) {
            // Not found, return -1 below.
        }
        return versionCode;
    }

    /**
     * The next getInstance call builds a fresh snapshot.
     */
    public static void reset() {
        sInstance = null;
    }

}
