/*
 * Keeps one process-wide scheduler that arms a single alarm for DispatchService to sync logs. The
 * dispatch settings live in an immutable Config. setConfig supplies it, or the first timed request
 * without one reads it from the SDK's feature config. requestDispatch fires as soon as possible,
 * whatever the config. requestTimedDispatch arms an alarm one interval from now, and only when
 * dynamic logging is enabled. Both share one request code and intent, so each new alarm replaces
 * the pending one.
 */
package com.velnenor.entrance.logging.dispatch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velnenor.entrance.sdk.EntranceSdk;
import com.velnenor.entrance.sdk.data.FeatureConfig;

import java.util.concurrent.TimeUnit;

/**
 * Class responsible for managing the timing of when to trigger a log sync.
 */
public class DispatchManager {

    /**
     * Fixed request code; with the same intent it makes every call resolve to the same
     * PendingIntent, which lets AlarmManager.set replace the pending alarm rather than add
     * another.
     */
    private static final int REQUEST_CODE = 23454;

    private static DispatchManager sDispatchManager = null;

    private Config config = null;

    /**
     * Lazily creates the instance under the class lock, so concurrent first calls still get one
     * object.
     */
    public static synchronized DispatchManager getDispatchManager() {
        if (sDispatchManager == null) {
            sDispatchManager = new DispatchManager();
        }
        return sDispatchManager;
    }

    /**
     * Swaps in a whole new Config at once; the old one is kept only for the debug log.
     */
    public synchronized void setConfig(boolean useDynamicLogging, int intervalInMinutes) {
        Config oldConfig = this.config;
        this.config = createConfig(useDynamicLogging, intervalInMinutes);
        if (DispatchConfig.DEBUG) {
            Log.d(DispatchConfig.LOG_TAG, "Switching dispatch config from " + oldConfig + " to " + this.config);
        }
    }

    public synchronized boolean isConfigured() {
        return config != null;
    }

    /**
     * Request a dispatch of the log, as soon as possible.
     */
    public void requestDispatch(Context context) {
        if (DispatchConfig.DEBUG) {
            Log.d(DispatchConfig.LOG_TAG, "Request dispatch");
        }
        setAlarm(context, 0);
    }

    /**
     * Request a restoring of a dispatch timer.
     *
     * This reschedules the timer based on the configured interval.
     */
    public void requestTimedDispatch(Context context) {
        if (DispatchConfig.DEBUG) {
            Log.d(DispatchConfig.LOG_TAG, "Request timed dispatch");
        }
        // The singleton starts without a config, so the first timed request after process start
        // loads it from local settings before config is read below.
        if (!isConfigured()) {
            readAndSetLocalConfiguration(context);
        }
        if (config.useDynamicLogging) {
            setAlarm(context, config.interval);
        }
    }


    private void readAndSetLocalConfiguration(Context appContext) {
        EntranceSdk sdk = new EntranceSdk(appContext);
        FeatureConfig featureConfig = sdk.getFeatureConfig();
        FeatureConfig.DynamicLoggingConfig dynamicConfig = featureConfig.getDynamicLogging();
        this.config = createConfig(dynamicConfig.isEnabled(), dynamicConfig.getIntervalInMinutes());
        if (DispatchConfig.DEBUG) {
            Log.d(DispatchConfig.LOG_TAG, "Read local config:" + this.config);
        }
    }

    /**
     * Converts minutes to milliseconds, e.g. 15 minutes becomes 900000 ms.
     */
    private Config createConfig(boolean useDynamicLogging, int intervalInMinutes) {
        // Negative intervals are stored as -1
        int interval = (intervalInMinutes >= 0) ? (int)TimeUnit.MINUTES.toMillis(intervalInMinutes) : -1;
        return new Config(useDynamicLogging, interval);
    }

    // Schedules the DispatchService to sync logs after the given delay.
    private void setAlarm(Context context, long delayInMilliseconds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock time with an RTC alarm, which does not wake a sleeping device, so delivery
        // can wait until it wakes; a delay of 0 makes the alarm due at once.
        long nextTime = System.currentTimeMillis() + delayInMilliseconds;
        if (DispatchConfig.DEBUG) {
            Log.d(DispatchConfig.LOG_TAG, "Set alarm, next time is in " + delayInMilliseconds);
        }
        Intent intent = new Intent(DispatchService.ACTION_SYNC_LOGS);
        intent.setClass(context, DispatchService.class);
        // FLAG_UPDATE_CURRENT reuses the existing matching PendingIntent, so a requestDispatch
        // replaces a pending timed alarm and the other way round.
        PendingIntent pendingIntent = PendingIntent.getService(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC, nextTime, pendingIntent);
    }

    private static class Config {
        public final boolean useDynamicLogging;
        public final int interval;

        public Config(boolean useDynamicLogging, int interval) {
            this.useDynamicLogging = useDynamicLogging;
            this.interval = interval;
        }

        @Override
        public String toString() {
            return "Config{" +
                    "useDynamicLogging=" + useDynamicLogging +
                    ", interval=" + interval +
                    '}';
        }

        /**
         * Two configs are equal when both the flag and the millisecond interval match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Config config = (Config) o;

            if (useDynamicLogging != config.useDynamicLogging) return false;
            if (interval != config.interval) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Combines both fields, e.g. enabled with 900000 gives 31 * 1 + 900000 = 900031, so
            // equal configs hash alike.
            int result = (useDynamicLogging ? 1 : 0);
            result = 31 * result + interval;
            return result;
        }
    }
}
