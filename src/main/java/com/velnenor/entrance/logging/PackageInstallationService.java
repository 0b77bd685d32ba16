package com.velnenor.entrance.logging;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.sdk.internal.install.InstallElementProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Background service for doing package lookups.
 * <p/>
 * Monitored packages are kept in shared preferences with an expiry time 24 hours into the future.
 * When an app is installed and its package name matches a monitored package, an install event is logged.
 */
public class PackageInstallationService extends IntentService {

    private static final String SHARED_PREFS_DB_NAME = "monitored-packages";
    private static final String SHARED_PREFS_KEY = "monitored-packages";

    private static final String SERVICE_NAME = PackageInstallationService.class.getSimpleName();

    private static final String ACTION_PACKAGE_INSTALLED = "package-installed";
    private static final String ACTION_PACKAGE_UNINSTALLED = "package-uninstalled";
    private static final String ACTION_ADD_MONITORED_PACKAGE = "add-monitored-package";

    private static final String EXTRA_PACKAGE_NAME = "item-package-name";
    private static final String EXTRA_ITEM_ID = "item-id";
    private static final String EXTRA_ITEM_CATEGORY = "item-category";
    private static final String EXTRA_ITEM_TYPE = "item-type";

    /**
     * Each entry stores validUntil when it is created, so changing this value does not alter
     * entries already saved.
     */
    private static final long MONITOR_PACKAGE_TIMEOUT_MS = TimeUnit.HOURS.toMillis(24);

    /**
     * Instantiates a new PackageInstallationService.
     */
    public PackageInstallationService() {
        super(SERVICE_NAME);
        // If the process dies while an intent is being handled, the system redelivers it, so a
        // monitored package add is not lost.
        setIntentRedelivery(true);
    }

    /**
     * Adds given item as monitored package. The item will be monitored for configured
     * amount of time to log installations.
     *
     * @param context The application context.
     * @param item    The media item to monitor.
     */
    public static void startForAddMonitoredPackage(Context context, PromoItem item) {
        if (context == null || item == null) {
            return;
        }

        String packageName = item.getPackageName();
        String category = item.getCategoryId();
        String itemId = item.getRawItem().getId();
        String itemType = null;
        if (item.getType() == PromoItem.Type.APP) {
            itemType = "app";
        } else if (item.getType() == PromoItem.Type.GAME) {
            itemType = "game";
        }

        // Only app and game items that have a package name are monitored; item id and category may
        // still be null.
        if (packageName == null || itemType == null) {
            return;
        }

        Intent intent = new Intent(context, PackageInstallationService.class);
        intent.setAction(ACTION_ADD_MONITORED_PACKAGE);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        intent.putExtra(EXTRA_ITEM_ID, itemId);
        intent.putExtra(EXTRA_ITEM_CATEGORY, category);
        intent.putExtra(EXTRA_ITEM_TYPE, itemType);
        try {
            // A SecurityException from startService drops the request silently.
            context.startService(intent);
        } catch (SecurityException ignore) {
        }
    }

    /**
     * Used to start the PackageInstallationService with an ACTION_PACKAGE_INSTALLED intent.
     *
     * @param context     the application context
     * @param packageName the package name of the installed application
     */
    public static void startForPackageInstalled(Context context, String packageName) {
        Intent intent = new Intent(context, PackageInstallationService.class);
        intent.setAction(ACTION_PACKAGE_INSTALLED);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        context.startService(intent);
    }

    /**
     * Used to start the PackageInstallationService with an ACTION_PACKAGE_UNINSTALLED intent.
     *
     * @param context     the application context
     * @param packageName the package name of the uninstalled application
     */
    public static void startForPackageUninstalled(Context context, String packageName) {
        Intent intent = new Intent(context, PackageInstallationService.class);
        intent.setAction(ACTION_PACKAGE_UNINSTALLED);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        context.startService(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Unrecognised actions are ignored.
        String action = intent.getAction();

        if (ACTION_ADD_MONITORED_PACKAGE.equals(action)) {
            handleAddMonitoredPackage(intent);

        } else if (ACTION_PACKAGE_INSTALLED.equals(action)) {
            handleInstalledPackage(intent);

        } else if (ACTION_PACKAGE_UNINSTALLED.equals(action)) {
            handleUninstalledPackage(intent);
        }
    }

    /**
     * Adding a package that is already monitored appends a second entry rather than replacing the
     * first.
     */
    private void handleAddMonitoredPackage(Intent intent) {
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        String itemId = intent.getStringExtra(EXTRA_ITEM_ID);
        String itemCategory = intent.getStringExtra(EXTRA_ITEM_CATEGORY);
        String itemType = intent.getStringExtra(EXTRA_ITEM_TYPE);
        MonitoredPackage monitoredPackage = new MonitoredPackage(packageName, itemId, itemCategory, itemType);

        // IntentService handles intents one at a time on a single worker thread, so this
        // read-modify-write does not race with other actions of this service.
        MonitoredPackages monitoredPackages = readMonitoredPackages();
        monitoredPackages.list.add(monitoredPackage);
        storeMonitoredPackages(monitoredPackages);
    }

    private void handleInstalledPackage(Intent intent) {
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);

        MonitoredPackages monitoredPackages = readMonitoredPackages();
        // Only the first matching unexpired entry is logged. Entries are not removed afterwards,
        // so an uninstall and reinstall within the window logs again.
        for (MonitoredPackage mp : monitoredPackages.list) {
            if (mp.packageName.equals(packageName)) {
                // Measured from when monitoring started, e.g. added at 1000 ms and installed at
                // 61000 ms gives 60000 ms.
                long timeToInstall = System.currentTimeMillis() - mp.timestamp;
                UsageLogging.logInstallApplication(mp.itemId, mp.mediaType, mp.category, mp.packageName, timeToInstall);
                GaTrackingUtil.logInstallApplication(mp.packageName, mp.itemId);
                break;
            }
        }
    }

    /**
     * The monitored list is not touched here; those entries leave only by expiring.
     */
    private void handleUninstalledPackage(Intent intent) {
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);

        Context context = getApplicationContext();
        InstallElementProvider provider = new InstallElementProvider(context);
        provider.removeInstallItemsWithPackageName(packageName);
    }

    /**
     * Stores the monitored packages to a storage.
     *
     * @param monitoredPackages the monitored packages to store
     */
    private void storeMonitoredPackages(MonitoredPackages monitoredPackages) {
        Gson gson = new GsonBuilder().create();
        String monitoredPackagesJson = gson.toJson(monitoredPackages);

        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_DB_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously, which is acceptable on the service's worker thread.
        sp.edit().putString(SHARED_PREFS_KEY, monitoredPackagesJson).commit();
    }

    /**
     * Reads monitored packages from storage. Will persist removal of expired items.
     */
    private MonitoredPackages readMonitoredPackages() {
        // Every read also writes back: a missing key or invalid JSON yields an empty list that
        // overwrites what was stored, and expired entries are dropped for good.
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_DB_NAME, Context.MODE_PRIVATE);
        String monitoredPackagesJson = sp.getString(SHARED_PREFS_KEY, null);

        Gson gson = new GsonBuilder().create();
        MonitoredPackages monitoredPackages = null;
        try {
            monitoredPackages = gson.fromJson(monitoredPackagesJson, MonitoredPackages.class);
        } catch (JsonSyntaxException ignore) {
        }
        if (monitoredPackages == null) {
            monitoredPackages = new MonitoredPackages();
        } else {
            Iterator<MonitoredPackage> iter = monitoredPackages.list.iterator();
            while (iter.hasNext()) {
                MonitoredPackage monitoredPackage = iter.next();
                if (monitoredPackage.validUntil < System.currentTimeMillis()) {
                    iter.remove();
                }
            }
        }

        // Resave to clean up potentially expired items
        storeMonitoredPackages(monitoredPackages);
        return monitoredPackages;
    }

    /**
     * Class for persisting monitored packages in storage. This must be loaded
     * as a whole due to implementation.
     */
    private static class MonitoredPackages {

        // Wraps the actual elements in a JSON object.
        private List<MonitoredPackage> list = new ArrayList<MonitoredPackage>();
    }

    /**
     * Class for persisting a single package to be monitored.
     */
    private static class MonitoredPackage {

        /**
         * Gson maps these field names, and the list field of MonitoredPackages, to JSON keys.
         * Renaming one drops that value from saved entries; a lost validUntil reads as 0, so the
         * entry expires on the next read.
         */
        private String packageName;
        private String itemId;
        private String category;
        private String mediaType;
        private long timestamp;
        private long validUntil;

        /**
         * Instantiates a new MonitoredPackage.
         *
         * @param packageName  The package name to monitor.
         * @param itemId       The item id for logging.
         * @param itemCategory The item category for logging.
         * @param itemType     The item type for logging.
         */
        public MonitoredPackage(String packageName, String itemId, String itemCategory, String itemType) {
            this.packageName = packageName;
            this.itemId = itemId;
            this.category = itemCategory;
            this.mediaType = itemType;
            this.timestamp = System.currentTimeMillis();
            this.validUntil = this.timestamp + MONITOR_PACKAGE_TIMEOUT_MS;
        }
    }
}
