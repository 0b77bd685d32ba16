package com.velnenor.entrance.rhino;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.sdk.EntranceSdk;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.ItemList;
import com.velnenor.entrance.sdk.data.ItemType;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.model.ListId;
import com.velnenor.entrance.sdk.internal.storage.LocalStorageListProvider;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Years;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSConstructor;
import org.mozilla.javascript.annotations.JSStaticFunction;

/**
 * Exposed to scripts as the JavaScript class "Entrance" (see getClassName). Every function is
 * static and reads sContext, so setContext must run before a script calls any of them.
 */
public class EntranceBridge extends ScriptableObject {

    private static final String LOG_TAG = EntranceBridge.class.getSimpleName();

    private static Context sContext;

    @JSConstructor
    public EntranceBridge() {
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    @Override
    public String getClassName() {
        return "Entrance";
    }

    @JSStaticFunction
    public static boolean wifi() {
        return EntranceUtils.isWifiConnected(sContext);
    }

    @JSStaticFunction
    public static boolean wifiOnly() {
        return EntrancePreferences.isWifiOnly();
    }

    @JSStaticFunction
    public static int age() {
        // -1 means no age is stored. Only whole years count: a birth time one day short of 30
        // years ago gives 29.
        int age = -1;
        long ageAsMs = EntrancePreferences.getUserAgeInMillis();
        if (ageAsMs > 0) {
            DateTime dob = new DateTime(ageAsMs);
            DateTime now = DateTime.now();
            age = Years.yearsBetween(dob, now).getYears();
        }
        return age;
    }

    @JSStaticFunction
    public static String devSet() {
        return EntrancePreferences.getDeviceSet();
    }

    @JSStaticFunction
    public static boolean allowNotif() {
        return EntrancePreferences.allowNotifications();
    }

    @JSStaticFunction
    public static String lang() {
        return EntrancePreferences.getLanguage();
    }

    @JSStaticFunction
    public static boolean ads() {
        return EntrancePreferences.isAdsAllowed();
    }

    @JSStaticFunction
    public static boolean persData() {
        return EntrancePreferences.usePersonalData();
    }

    @JSStaticFunction
    public static String serverVer() {
        return EntrancePreferences.getServerVersion();
    }

    @JSStaticFunction
    public static void log(String message) {
        UsageLogging.logNotificationScript(message);
    }

    @JSStaticFunction
    public static long lastSync() {
        // -1 when local storage is unavailable.
        long lastSyncTimestamp = -1;

        LocalStorageListProvider storage = DataSources.localStorage(sContext);
        if (storage != null) {
            lastSyncTimestamp = storage.getLastSyncTimestamp();
        }

        return lastSyncTimestamp;
    }

    @JSStaticFunction
    public static void sync() {
        // The sync runs later on the main thread. This call returns at once, and the script never
        // sees the outcome.
        Handler handler = new Handler(sContext.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                EntranceDataHandler dataHandler = new EntranceDataHandler(sContext);
                // EntrancePreference needs to be initialized before using
                // Preferences get-methods
                EntrancePreferences.init(sContext);
                dataHandler.requestSync(EntrancePreferences.usePersonalData(),
                        EntrancePreferences.showExplicitContent(), true, null);
            }
        };
        handler.post(runnable);
    }

    @JSStaticFunction
    public static int verCode() {
        // -1 if this app's own package is not found.
        int versionCode = -1;
        PackageManager packageManager = sContext.getPackageManager();
        String packageName = sContext.getPackageName();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }

        return versionCode;
    }

    @JSStaticFunction
    public static String verName() {
        // null if this app's own package is not found.
        String versionName = null;
        PackageManager packageManager = sContext.getPackageManager();
        String packageName = sContext.getPackageName();

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }

        return versionName;
    }

    /**
     * Show a toast notification with given text.
     *
     * @param text the text to show
     */
    @JSStaticFunction
    public static void toast(final String text) {
        // Toast needs a looper thread, and scripts may run on a worker thread, so showing is
        // posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(sContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Check if the user already has the content with given item id.
     *
     * @param cHubId the service id
     * @param type the list id
     * @param itemId the item id
     * @return true if user has the item, false otherwise
     */
    @JSStaticFunction
    public static boolean hasContent(String cHubId, String type, String itemId) {
        // The result is false when the list does not exist. A null itemId throws here, which
        // executeScript treats as "do not show".
        boolean hasContent = false;
        ListId listId = new ListId(cHubId, type);

        EntranceSdk sdk = new EntranceSdk(sContext);
        ItemList itemList = sdk.getItemList(listId);
        if (itemList != null) {
            List<Item> items = itemList.getItems();
            for (Item item : items) {
                if (itemId.equals(item.getId())) {
                    hasContent = true;
                    break;
                }
            }
        }

        return hasContent;
    }

    /**
     * Check if the server has list with given type id.
     *
     * @param typeId the Item type id
     * @return true if server has the list, false otherwise
     */
    @JSStaticFunction
    public static boolean hasContentType(String typeId) {
        boolean hasContentType = false;

        // A type id matches only by exact, case-sensitive equality.
        EntranceSdk sdk = new EntranceSdk(sContext);
        List<ItemType> itemTypes = sdk.getAvailableTypes();

        for (ItemType type : itemTypes) {
            if (typeId.equals(type.getId())) {
                hasContentType = true;
                break;
            }
        }

        return hasContentType;
    }


    /**
     * Checks if the specified package is installed on the device.
     *
     * @return true if the package is installed on the device.
     */
    @JSStaticFunction
    public static boolean isPkgInstalled(String packageName) {
        boolean isInstalled = false;
        PackageManager packageManager = sContext.getPackageManager();

        try {
            // Flags 0 fetch only basic info. NameNotFoundException is the only "not installed"
            // signal.
            packageManager.getPackageInfo(packageName, 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            // Package not installed
        }

        return isInstalled;
    }

    /**
     * Return version code of installed app if app is found.
     * Set to -1 if no package found.
     */
    @JSStaticFunction
    public static int getPkgVerCode(String packageName) {
        // -1 when the package is not installed.
        int versionCode = -1;

        PackageManager packageManager = sContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }

        return versionCode;
    }

    /**
     * Return version name of installed app if app is found.
     * Set to null if no package found.
     */
    @JSStaticFunction
    public static String getPkgVerName(String packageName) {
        // null when the package is not installed.
        String versionName = null;

        PackageManager packageManager = sContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }

        return versionName;
    }

    /**
     * Get the platform SDK version.
     * @return the SDK version of the device.
     */
    @JSStaticFunction
    public static int getCookieVer() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Checks if the device can install the specified package.
     *
     * @param packageName The package name to check for.
     * @return if the user can install the specified package.
     */
    @JSStaticFunction
    public static boolean isPkgInstAvail(String packageName) {
        return EntranceUtils.isInstallAvailable(packageName, sContext);
    }
}
