package com.velnenor.entrance.gcm.messagehandler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velnenor.entrance.data.SyncAlarmReceiver;
import com.velnenor.entrance.settings.EntrancePreferences;

/**
 * Handler responsible for handling the sync message.
 *
 */
public class SyncHandler implements MessageHandler {

    /***
     * Forces a sync.
     */
    @Override
    public void performAction(Context context) {
        forceSync(context);
    }

    /**
     * Force a sync by setting an alarm that is delivered to the {@link SyncAlarmReceiver}.
     *
     * @param context  Context
     */
    protected void forceSync(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("ACTION_SCHEDULE_SYNC");
        intent.setClass(context, SyncAlarmReceiver.class);
        intent.putExtra("EXTRA_FORCE_SYNC", true);
        intent.putExtra("EXTRA_USE_PERSONAL_DATA", EntrancePreferences.usePersonalData());
        intent.putExtra("EXTRA_ALLOW_EXPLICIT_CONTENT", EntrancePreferences.showExplicitContent());
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.set(AlarmManager.RTC, 0, alarmIntent);
    }
}
