/*
 * Runs a content sync each time its broadcast arrives, then chains a one-shot alarm a day later
 * that carries the same content flags and a fired-alarm count, so the chain ends. onReceive reads
 * the flags and hands them to EntranceDataHandler.requestSync with a main-thread ResultReceiver
 * that marks new content in EntrancePreferences. It then advances the count and calls
 * setupNextSync while the count stays within MAX_ALLOWED_AUTO_ALARMS.
 */
package com.velnenor.entrance.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.velnenor.entrance.settings.EntrancePreferences;

import java.util.Calendar;

public class SyncAlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_SCHEDULE_SYNC = "ACTION_SCHEDULE_SYNC";
    public static final String EXTRA_USE_PERSONAL_DATA = "EXTRA_USE_PERSONAL_DATA";
    public static final String EXTRA_ALLOW_EXPLICIT_CONTENT = "EXTRA_ALLOW_EXPLICIT_CONTENT";
    public static final String EXTRA_FORCE_SYNC = "EXTRA_FORCE_SYNC";
    /**
     * Private extra written only by setupNextSync; a broadcast from elsewhere lacks it and so
     * starts a fresh chain.
     */
    private static final String EXTRA_ALARM_FIRED_COUNT = "EXTRA_ALARM_FIRED_COUNT";

    private static final int ALARM_FIRED_COUNT_INVALID = -1;
    private static final int MAX_ALLOWED_AUTO_ALARMS = 3;

    private static final boolean DEBUG = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_SCHEDULE_SYNC.equals(intent.getAction())) {
            boolean allowExplicitContent
                = intent.getBooleanExtra(EXTRA_ALLOW_EXPLICIT_CONTENT, false);
            boolean usePersonalData
                    = intent.getBooleanExtra(EXTRA_USE_PERSONAL_DATA, false);
            boolean forceSync = intent.getBooleanExtra(EXTRA_FORCE_SYNC, false);
            /* Counts the automatic alarms in a row, so that rescheduling stops
             * after a limited number of them */
            int count = intent.getIntExtra(EXTRA_ALARM_FIRED_COUNT, ALARM_FIRED_COUNT_INVALID);

            EntranceDataHandler handler = new EntranceDataHandler(context);
            handler.requestSync(usePersonalData, allowExplicitContent, forceSync,
                    new ResultReceiver(new Handler(Looper.getMainLooper())) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            // 3: new content is available
                            if (resultCode == 3) {
                                EntrancePreferences.setHasNewContent(true);
                            }
                        }

                    });

            // Trace: a broadcast without the count reads -1, becomes 1 and schedules an alarm.
            // Alarms then arrive carrying 1, 2 and 3, which become 2, 3 and 4. At 4 nothing more
            // is scheduled, so three alarm-driven syncs follow the first one.
            if (count <= ALARM_FIRED_COUNT_INVALID) {
                count = 1;
            } else {
                count++;
            }
            if (count <= MAX_ALLOWED_AUTO_ALARMS) {
                setupNextSync(context, allowExplicitContent, usePersonalData, count);
            }
        }
    }

    private static void setupNextSync(Context context, boolean allowExplicitContent,
            boolean usePersonalData, int count) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Schedule the next sync 24 hours from now.
        calendar.add(Calendar.HOUR, 24);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // The next intent holds the two content flags and the count but no EXTRA_FORCE_SYNC, so
        // alarm-driven runs read forceSync as false.
        Intent intent = new Intent(SyncAlarmReceiver.ACTION_SCHEDULE_SYNC);
        intent.setClass(context, SyncAlarmReceiver.class);
        intent.putExtra(SyncAlarmReceiver.EXTRA_USE_PERSONAL_DATA, usePersonalData);
        intent.putExtra(SyncAlarmReceiver.EXTRA_ALLOW_EXPLICIT_CONTENT, allowExplicitContent);
        intent.putExtra(EXTRA_ALARM_FIRED_COUNT, count);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this receiver and
        // overwrites its extras, so set() replaces any earlier pending alarm rather than adding
        // another. RTC does not wake a sleeping device.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }
}
