/*
 * Runs one-shot work for operator-app notifications on an IntentService worker thread. It is
 * driven by broadcasts that the receivers in this package forward here, and by its own alarm. Once
 * the update-center sync flag is set, the next time the device is online it posts a notification
 * and arms an alarm seven days out; that alarm posts the notification again and then clears
 * itself. The sync flag and alarm time live in default shared preferences and are mirrored in
 * fields, so a reboot can restore the alarm and a SIM change can clear both. Each intent passes
 * through initialize before any field is read.
 */
package com.velnenor.entrance.operatorapps;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.velnenor.entrance.R;
import com.velnenor.entrance.sdk.EntranceSdk;
import com.velnenor.entrance.sdk.data.ItemList;
import com.velnenor.entrance.sdk.data.UpdateCenterItem;
import com.velnenor.entrance.utils.EntranceUtils;

import java.util.Calendar;

public class OpAppService extends IntentService {

    public static final String ACTION_ALARM_SCHEDULED_NOTIFICATION = "ACTION_SCHEDULED_NOTIFICATION";
    public static final String UPDATE_CENTER_SYNCED = "com.sonyericsson.updatecenter.action."
            + "SYNC_SUCCESS";
    public static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";

    private static final String DEEP_LINK_ENTRANCE_OPERATOR = "entrance://app/operators";
    /**
     * Days from the first notification to the follow-up alarm.
     */
    private static final int DAYS_UNTIL_ALARM = 7;
    private static final int AP_APP_NOTIFICATION_ID = 5687;
    private static final boolean DEBUG = false;

    private boolean mUpdateCenterSynced;
    private long mAlarmTime;
    private String mUpdateCenterKey;
    private String mAlarmTimeKey;
    private SharedPreferences mSharedPreferences = null;
    private SimUtil mSimUtil;

    public OpAppService() {
        super("Operator app service");
    }

    /**
     * Loads keys, SimUtil and the persisted state only once per service instance, keyed on
     * mSharedPreferences being null. Later intents reuse the in-memory values, which each writer
     * below keeps in step with preferences.
     */
    private void initialize() {
        if (mSharedPreferences == null) {
            Resources res = getResources();
            mUpdateCenterKey = res.getString(R.string.op_app_update_center_synced);
            mAlarmTimeKey = res.getString(R.string.op_app_notification_alarm_time);

            mSimUtil = new SimUtil(this);
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            mUpdateCenterSynced = mSharedPreferences.getBoolean(mUpdateCenterKey, false);
            mAlarmTime = mSharedPreferences.getLong(mAlarmTimeKey, 0);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        initialize();
        String action = intent.getAction();

        if (action != null) {
            // Update center have been synced and we should be good to go. The ConnectReceiver have
            // to handle when we are without Internet connection for a period.

            if (UPDATE_CENTER_SYNCED.equals(action)) {
                // Persisting the flag lets later connectivity intents still see the sync.
                // UpdateCenterSyncReceiver reads the same key to skip starting this service again.
                mUpdateCenterSynced = true;
                mSharedPreferences.edit().putBoolean(mUpdateCenterKey, true).apply();
                notifyIfReady();
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                notifyIfReady();
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // AlarmManager alarms are cleared by a reboot, so the stored time is used to set
                // the alarm again.
                reCreateAlarm();
            } else if (ACTION_SIM_STATE_CHANGED.equals(action)) {
                // Both checks must pass. isSimChanged also stores the new operator id, so a given
                // change is reported only once.
                if (mSimUtil.isSimReady()) {
                    if (mSimUtil.isSimChanged()) {
                        handleSimChanged();
                    }
                }
            } else if (ACTION_ALARM_SCHEDULED_NOTIFICATION.equals(action)) {
                // After the follow-up notification, cancelAlarm zeroes the stored time so a later
                // reboot does not re-arm the alarm.
                sendNotification();
                ReceiverUtil.reset(this, ConnectionChangedReceiver.class);

                cancelAlarm();
            }
        }
    }

    /**
     * Clears the alarm and the sync flag, so nothing is shown until the update center reports a
     * sync again for the new SIM.
     */
    private void handleSimChanged() {
        cancelAlarm();
        // Reset the connectivity receiver
        ReceiverUtil.reset(this, ConnectionChangedReceiver.class);
        // Reset update center sync
        mSharedPreferences.edit().putBoolean(mUpdateCenterKey, false).apply();
        mUpdateCenterSynced = false;
    }

    private void notifyIfReady() {
        if(mUpdateCenterSynced) {
            // When offline, ConnectionChangedReceiver is enabled through ReceiverUtil; that
            // receiver forwards the next connectivity broadcast here to retry, and no alarm is set
            // yet.
            if(!EntranceUtils.isOnline(this)) {
                // Do not have Internet, wait a little and see if we get connected before setting
                // an alarm.
                ReceiverUtil.enable(this, ConnectionChangedReceiver.class);
            }
            else {
                // When online, the receiver is reset, the notification goes out now, and the
                // seven-day follow-up is armed from the current time.
                ReceiverUtil.reset(this, ConnectionChangedReceiver.class);
                sendNotification();
                createAlarm();
            }
        }
    }

    private void reCreateAlarm() {
        // Check if we have an alarm and if we don't, we have notified the user already
        if (mAlarmTime > 0) {
            // A stored zero means no pending alarm, because none was set or it already fired or
            // was cancelled. A time already in the past is still handed to AlarmManager, which
            // delivers it promptly.
            setAlarm(mAlarmTime);
        }
    }

    private void createAlarm() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Example: a run at noon on the 1st gives noon on the 8th, counted in local calendar days.
        // The time is persisted so that a reboot can restore it.
        calendar.add(Calendar.DATE, DAYS_UNTIL_ALARM);

        long notificationTime = calendar.getTimeInMillis();

        mSharedPreferences.edit().putLong(mAlarmTimeKey, notificationTime).apply();
        mAlarmTime = notificationTime;
        setAlarm(notificationTime);
    }

    private void setAlarm(long notificationTime) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_ALARM_SCHEDULED_NOTIFICATION);
        intent.setClass(this, OpAppService.class);
        // We want the same intent to be used so we can cancel it
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC uses wall-clock time and does not wake a sleeping device, so delivery can wait until
        // the device wakes.
        alarmManager.set(AlarmManager.RTC, notificationTime, alarmIntent);
    }


    private void cancelAlarm() {
        mSharedPreferences.edit().putLong(mAlarmTimeKey,0L).apply();
        mAlarmTime = 0;

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Uses the same action, class and request code 0 as setAlarm, because AlarmManager cancels
        // by matching an equal PendingIntent; any difference would leave the alarm in place.
        Intent intent = new Intent(ACTION_ALARM_SCHEDULED_NOTIFICATION);
        intent.setClass(this, OpAppService.class);
        // We want the same intent to be used so we can cancel it
        PendingIntent alarmIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(alarmIntent);
    }

    private void sendNotification() {
        EntranceSdk entranceSdk = new EntranceSdk(this);
        String ucOperatorName = getUcOpAppsProvider(entranceSdk);
        String operatorName = entranceSdk.getOpAppsProvider();

        // Nothing is posted when neither source names an operator.
        if(ucOperatorName == null && operatorName == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DEEP_LINK_ENTRANCE_OPERATOR));
        String title = getResources().getString(R.string.notification_op_apps_title);
        String descriptionFormat = getResources().getString(R.string.notification_op_apps_text);
        // The SDK's provider name takes precedence over the update-center one when both exist.
        String description = String.format(descriptionFormat,
                operatorName != null ? operatorName : ucOperatorName);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(title)
                .setContentText(description)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.statusbar_launcher);
        Notification notification = builder.build();
        // The fixed id makes a new post replace the previous one instead of stacking, and
        // auto-cancel removes it when tapped.
        notificationManager.notify(AP_APP_NOTIFICATION_ID, notification);
    }

    /**
     * Returns the list name of the first update-center item whose state is not 400. It returns
     * null when the list or its items are null, or when every item has state 400.
     */
    private String getUcOpAppsProvider(EntranceSdk entranceSdk) {
        String providerName = null;
        ItemList allUpdateCenterItems = entranceSdk.getUpdateCenterOperatorList();

        if(allUpdateCenterItems != null && allUpdateCenterItems.getItems() != null) {
            // Check if one of them is not installed
            for (int i = 0; i < allUpdateCenterItems.getItems().size(); i++) {
                UpdateCenterItem item = (UpdateCenterItem) allUpdateCenterItems.getItems().get(i);
                if (item.getState() != 400) {
                    providerName = item.getListName();
                    break;
                }
            }
            return providerName;
        }
        return null;
    }
}
