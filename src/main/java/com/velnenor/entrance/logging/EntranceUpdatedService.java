/*
 * Runs once per intent on the IntentService worker thread; EntranceUpdatedReceiver starts it. It
 * performs post-update chores in a fixed order. First it logs the update to usage logging and GA
 * tracking and reschedules client-side notifications. It then migrates seen-item data to the new
 * database when a preference asks for it and the seen-item table is empty, and notifies external
 * services if no personal-data choice has been made. Finally it schedules a forced sync broadcast
 * to SyncAlarmReceiver that carries the current personal-data and explicit-content preferences.
 */
package com.velnenor.entrance.logging;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velnenor.entrance.data.SyncAlarmReceiver;
import com.velnenor.entrance.notifications.UserNotifications;
import com.velnenor.entrance.sdk.data.SeenItemInfo;
import com.velnenor.entrance.sdk.internal.storage.provider.EntranceProviderHelper;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceUtils;

import java.util.List;

public class EntranceUpdatedService extends IntentService {
    public EntranceUpdatedService() {
        super("EntranceUpdatedService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Context ctx = getApplicationContext();
        UsageLogging.logEntranceUpdated();
        String version = EntranceUtils.getClientVersion(ctx);
        // A missing client version is logged as "N/A", so the update event always carries a label.
        if (version == null) {
            version = "N/A";
        }
        GaTrackingUtil.logEntranceUpdated(version);
        GaTrackingUtil.logHasAcceptedPersonalDataWhenUpdated(EntrancePreferences.usePersonalData());
        GaTrackingUtil.logShowingNotificationsWhenUpdated(EntrancePreferences.allowNotifications());
        UserNotifications.scheduleClientSideNotifications(ctx);

        // Migration needs both the preference flag and a seen-item count of zero; an error while
        // counting also counts as zero.
        boolean migrateToSeenItemDatabase = shouldMigrateDatabase(ctx);
        if (migrateToSeenItemDatabase) {
            doMigrateNewItemDatabase(getApplicationContext());
        }

        // Notify Xperia services if the user has not yet made a choice.
        boolean haveMadePersonalDataChoice = EntrancePreferences.haveMadePersonalDataChoice();
        if (!haveMadePersonalDataChoice) {
            EntranceUtils.notifyXperiaServices(getApplicationContext(), false);
        }

        // Set a sync alarm to run immediately
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        Intent downloadIntent = new Intent(
                "ACTION_SCHEDULE_SYNC");
        downloadIntent.setClass(ctx, SyncAlarmReceiver.class);
        downloadIntent.putExtra("EXTRA_FORCE_SYNC", true);
        downloadIntent.putExtra("EXTRA_USE_PERSONAL_DATA", EntrancePreferences.usePersonalData());
        downloadIntent.putExtra("EXTRA_ALLOW_EXPLICIT_CONTENT", EntrancePreferences.showExplicitContent());
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching pending broadcast has its extras
        // replaced, so the sync always sees the preferences read in this run.
        PendingIntent pendingDownloadIntent = PendingIntent.getBroadcast(
                ctx, 0, downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Under RTC a trigger time of 0 lies in the past, so the alarm fires as soon as possible;
        // RTC alarms don't wake a sleeping device.
        alarmManager.set(
                AlarmManager.RTC, 0L, pendingDownloadIntent);
    }

    private boolean shouldMigrateDatabase(Context context) {
        return EntrancePreferences.shouldMigrateToNewItemDatabase()
                && isSeenItemDatabaseEmpty(context);
    }

    private boolean isSeenItemDatabaseEmpty(Context context) {
        return getSeenItemDatabaseCount(context) == 0;
    }

    private int getSeenItemDatabaseCount(Context context) {
        try {
            EntranceProviderHelper helper = new EntranceProviderHelper(context.getContentResolver());
            List<SeenItemInfo> seenItems = helper.getSeenInfo();
            return seenItems.size();
        } catch (Throwable throwable) {
            return 0;
        }
    }

    private void doMigrateNewItemDatabase(Context context) {
        try {
            EntranceProviderHelper helper = new EntranceProviderHelper(context.getContentResolver());
            helper.migrateToNewBadgeDatabase();
        } catch (Throwable throwable) {
            return;
        } finally {
            // The finally block clears the flag whether the migration succeeded or threw, so a
            // failed migration is not retried on later updates unless the flag is set again.
            EntrancePreferences.setShouldMigrateNewItemDatabase(false);
        }
    }
}
