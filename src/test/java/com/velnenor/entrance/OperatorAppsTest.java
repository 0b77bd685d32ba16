/*
 * Tests the operator-apps flow under Robolectric. An update center sync broadcast goes through
 * UpdateCenterSyncReceiver into OpAppService, which must post a notification naming the operator
 * served for the SIM codes set in setUp, and must arm an alarm about seven days out. Once that
 * notification and alarm are cleared, a boot broadcast must arm the alarm again. Running
 * OpAppService on that alarm's intent must then post the notification again and leave no alarm
 * pending. A second test takes the active network away and expects no notification, with
 * ConnectionChangedReceiver enabled instead.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.velnenor.entrance.operatorapps.BootCompletedReceiver;
import com.velnenor.entrance.operatorapps.ConnectionChangedReceiver;
import com.velnenor.entrance.operatorapps.OpAppService;
import com.velnenor.entrance.operatorapps.UpdateCenterSyncReceiver;
import com.velnenor.entrance.stub.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.TimeUnit;

/**
 * Operator apps: after an update center sync the operator-apps notification names the served operator, and
 * the follow-up alarm survives a reboot and posts it again.
 */
@RunWith(RobolectricTestRunner.class)
public class OperatorAppsTest {

    private Application mApp;
    private ContentServer mServer;
    private NotificationManager mNotificationManager;
    private AlarmManager mAlarmManager;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        BackgroundTestSupport.bindPreferences(mApp);
        // The server is bound to the same R.string.entrance_root_url the app reads, so requests
        // the app makes to that root reach this server.
        mServer = ContentServer.forRootUrl(mApp.getString(R.string.entrance_root_url));
        mServer.start();
        mNotificationManager = (NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE);
        mAlarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // The operator is asked for by the SIM's network codes.
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("24001");
        // Both the SIM and the network operator get the same code, so the lookup sees that code
        // whichever of the two the app reads.
        shadowOf(tm).setNetworkOperator("24001");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void syncNotifiesAndAlarmReArmedOnBootNotifiesAgain() throws Exception {
        // deliver runs the receiver and then the OpAppService start it queued, so the sync work
        // has finished by the next line.
        deliver(new UpdateCenterSyncReceiver(),
                new Intent("com.sonyericsson.updatecenter.action.SYNC_SUCCESS"));

        assertTrue(notificationText().contains("Stand-in Mobile"));
        // The alarm must fall within one minute of seven days from now; the tolerance absorbs the
        // time between scheduling and this check, so a trigger 30 seconds off still passes.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(mAlarmManager).getNextScheduledAlarm();
        long inSevenDays = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7);
        assertTrue(Math.abs(alarm.triggerAtTime - inSevenDays) < TimeUnit.MINUTES.toMillis(1));

        // Clearing the notification and cancelling the alarm here means anything seen later must
        // come from the boot path, not from the sync.
        mNotificationManager.cancelAll();
        mAlarmManager.cancel(alarm.operation);
        deliver(new BootCompletedReceiver(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        alarm = shadowOf(mAlarmManager).getNextScheduledAlarm();
        assertNotNull(alarm);

        // Handing the alarm's saved intent to a new OpAppService does what firing the alarm would
        // do.
        BackgroundTestSupport.handle(Robolectric.setupService(OpAppService.class),
                shadowOf(alarm.operation).getSavedIntent());

        assertTrue(notificationText().contains("Stand-in Mobile"));
        // After the follow-up is posted, no alarm may remain scheduled.
        assertNull(shadowOf(mAlarmManager).getNextScheduledAlarm());
    }

    @Test
    public void syncWhileOfflineWaitsForConnectivity() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A null active network info makes the device look offline to code that asks
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);

        deliver(new UpdateCenterSyncReceiver(),
                new Intent("com.sonyericsson.updatecenter.action.SYNC_SUCCESS"));

        // Nothing is posted while offline; instead ConnectionChangedReceiver must be enabled in
        // the package manager.
        assertEquals(0, shadowOf(mNotificationManager).size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mApp.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(mApp, ConnectionChangedReceiver.class)));
    }

    private String notificationText() {
        // getNotification returns null when nothing is posted under 5687, and the next line then
        // throws NullPointerException, which fails the test.
        Notification shown = shadowOf(mNotificationManager).getNotification(5687);
        return shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The broadcast, then the service it hands it to. */
    private void deliver(android.content.BroadcastReceiver receiver, Intent intent)
            throws Exception {
        // onReceive is called directly with the app context. The OpAppService start it queued is
        // then taken and handled by a freshly set-up service instance.
        receiver.onReceive(mApp, intent);
        BackgroundTestSupport.handle(Robolectric.setupService(OpAppService.class),
                BackgroundTestSupport.nextStartedService(mApp, OpAppService.class));
    }
}
