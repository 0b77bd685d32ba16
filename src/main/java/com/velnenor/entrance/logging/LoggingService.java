/*
 * Handles each intent on the service's worker thread in one of two modes. When the clear flag is
 * set, it wipes stored log entries and identifiers, tries to fetch a new registration token, and
 * then logs the registration id. Otherwise it takes a data string and its tag and checks the tag
 * against the dynamic logging level in the locally stored feature config. If the tag passes, it
 * inserts the data through the log content provider, and a successful insert triggers a timed
 * dispatch request.
 */
package com.velnenor.entrance.logging;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.velnenor.entrance.gcm.GcmHelper;
import com.velnenor.entrance.logging.db.LogEntryProvider;
import com.velnenor.entrance.logging.dispatch.DispatchConfig;
import com.velnenor.entrance.logging.dispatch.DispatchManager;
import com.velnenor.entrance.logging.util.SharedPreferencesUtil;
import com.velnenor.entrance.sdk.data.FeatureConfig;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceUtils;

import java.util.List;

/**
 * Intent service that handles the inserting of log entries as well as resetting data when clear preference is triggered.
 */
public class LoggingService extends IntentService {

    /**
     * Used both as the intent extra key and as the column name for the inserted content values in
     * storeLog.
     */
    public static final String DATA = "data";
    public static final String DATA_TAG = "tag";
    public static final String USER_CHANGED_PREFERENCE = "clear";

    public LoggingService() {
        super("LoggingService");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            // Clear mode takes priority, so any data extras on the same intent are ignored.
            boolean shouldClear = intent.getBooleanExtra(USER_CHANGED_PREFERENCE, false);

            if (shouldClear) {
                resetData();
                // Runs after resetData, so it happens once any refreshed token has been stored.
                UsageLogging.AnonymousLogging.logGcmRegId();
            } else {

                // Empty log is not valid so skip logging
                String data = intent.getStringExtra(DATA);
                String tag = intent.getStringExtra(DATA_TAG);
                if (data == null || data.isEmpty()) {
                    Log.w("Entrance SDK", "Empty log ");
                    return;
                }

                // Only a successful insert triggers a dispatch request; dropped or failed logs
                // schedule nothing.
                if (allowLogging(getApplicationContext(), tag)) {
                    boolean stored = storeLog(data);
                    if (stored) {
                        DispatchManager manager = DispatchManager.getDispatchManager();
                        manager.requestTimedDispatch(getApplicationContext());
                    }
                } else {
                    if (DispatchConfig.DEBUG) Log.d(DispatchConfig.LOG_TAG, "Dropping log:" + tag);
                }
            }
        }
    }

    /**
     * Each missing link (config, dynamic logging block or level) resolves to a null level, which
     * permits every tag.
     */
    private boolean allowLogging(Context appContext, String tag) {
        FeatureConfig fc = DataSources.localStorage(appContext).getFeatureConfig();
        FeatureConfig.DynamicLoggingConfig config = fc != null ? fc.getDynamicLogging() : null;
        FeatureConfig.DynamicLoggingLevel level = config != null ? config.getLevel() : null;
        return allowLogging(level, tag);
    }

    private boolean allowLogging(FeatureConfig.DynamicLoggingLevel level, String tag) {

        if (level == null) {
            return true; // Default to log everything
        }

        if (tag == null) {
            return true; // Can't do any better
        }

        List<String> allow = level.getAllow();
        List<String> disallow = level.getDisallow();

        // An allow-list match wins even if the tag is also disallowed. Otherwise the tag passes
        // only when it is off the disallow list and the level allows by default. For example, a
        // tag on neither list with allowDefault false is dropped.
        return allow != null && allow.contains(tag) ||
                (disallow == null || !disallow.contains(tag)) && level.isAllowDefault();
    }

    /**
     * Counts as stored only when the insert returns a non-null URI; an SQLiteException is
     * swallowed and reported as false.
     */
    private boolean storeLog(String data) {
        boolean stored = false;
        ContentResolver res = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(DATA, data);
        try {
            Uri uri = res.insert(LogEntryProvider.LOG_URI, values);
            if (uri != null) {
                stored = true;
            }
        } catch (SQLiteException e) {
        }
        return stored;
    }

    private void resetData() {
        ContentResolver res = getContentResolver();
        //Clear DB log entries
        res.delete(LogEntryProvider.LOG_URI, null, null);
        //Clear registration token
        EntrancePreferences.setGcmRegistrationToken("");
        SharedPreferencesUtil.refreshRandomId(this);
        EntranceUtils.setXperiaServicesAndroidId(null);
        EntranceUtils.setXperiaServicesGuid(null);
        String newToken = null;
        try {
            newToken = GcmHelper.refreshToken(this);
        } catch (Exception ignore) {
        }
        if (newToken != null) {
            EntrancePreferences.setGcmRegistrationToken(newToken);
        }
    }
}
