package com.velnenor.entrance.logging.dispatch;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.velnenor.entrance.R;

/**
 * Dispatchservice responsible for picking up the logs stored in the DB and sending them off to the
 * server.
 */
public class DispatchService extends IntentService {

    public static final String ACTION_SYNC_LOGS = "ACTION_SYNC_LOGS";
    /**
     * Cached for the process lifetime, so the ids and version read at the first dispatch are
     * reused until the process restarts.
     */
    private static DispatchInfo sDispatchInfo = null;

    public DispatchService() {
        super("Dispatch service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (DispatchConfig.DEBUG) {
            Log.d(DispatchConfig.LOG_TAG, "Handle dispatch intent " + intent);
        }
        // Any other action, or a null intent after a service restart, is ignored.
        if (intent != null && ACTION_SYNC_LOGS.equals(intent.getAction())) {
            Context appContext = getApplicationContext();
            DispatchInfo dispatchInfo = getDispatchInfo(appContext);
            Dispatcher dispatcher = Dispatcher.create(appContext, Dispatcher.DEFAULT_CHUNK_SIZE, dispatchInfo);
            dispatcher.dispatch();
        }
    }

    private DispatchInfo getDispatchInfo(Context context) {
        if (sDispatchInfo == null) {
            sDispatchInfo = createInfo(context);
        }
        return sDispatchInfo;
    }

    private DispatchInfo createInfo(Context context) {
        // The url to the root of the server
        String rootUrl = context.getResources().getString(R.string.log_url);
        // The ApiKey used to log into the server
        String apiKey = context.getResources().getString(R.string.log_api_key);
        // The version name of this app.
        String clientVersion = getClientVersion(context);
        // The device id of the current device
        String deviceId = getDeviceId(context);
        // The advertising id of the current device/user
        String adId = getAdId(context);
        if (DispatchConfig.DEBUG) {
            Log.d(DispatchConfig.LOG_TAG, "Creating dispatch info");
        }
        return new DispatchInfo(rootUrl, apiKey, clientVersion, deviceId, adId);
    }

    private static String getClientVersion(Context context) {
        // Reported as the version if the package lookup fails.
        String version = "versionNotFound";
        try {
            version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
        }
        return version;
    }

    private static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Fetches the Advertising Id
     * @param context
     * @return The Advertising Id or null if not found
     */
    private static String getAdId(Context context) {
        String advertisingId = null;
        try {
            // getAdvertisingIdInfo blocks and must not run on the main thread. Any failure,
            // including Play services being unavailable, leaves null.
            final AdvertisingIdClient.Info adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertisingId = adIdInfo.getId();
        } catch (Exception e) {
            // ignore
        }
        return advertisingId;
    }
}
