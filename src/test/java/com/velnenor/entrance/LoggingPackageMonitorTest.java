/*
 * Drives the package-monitoring and app-update paths by calling the receivers' onReceive directly
 * and then handling the service intent each one starts, taken from Robolectric's started-service
 * queue. A watch is either registered with an add-monitored-package intent or written straight
 * into the monitored-packages preferences before deliverPackageAdded reports the install. A
 * LoggingService start with the install-application tag is the sign that the install was logged.
 * The update test ends by reading the alarm the update service scheduled.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velnenor.entrance.data.SyncAlarmReceiver;
import com.velnenor.entrance.gcm.RegistrationIntentService;
import com.velnenor.entrance.logging.EntranceUpdatedReceiver;
import com.velnenor.entrance.logging.EntranceUpdatedService;
import com.velnenor.entrance.logging.LoggingService;
import com.velnenor.entrance.logging.PackageInstallationReceiver;
import com.velnenor.entrance.logging.PackageInstallationService;
import com.velnenor.entrance.settings.EntrancePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Package monitoring: the install of a watched package is logged; app updated: an app update runs the update service,
 * which arms a sync.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingPackageMonitorTest {

    private static final String PACKAGE = "com.example.game";
    /**
     * setUp maps this uid to PACKAGE in the package manager, matching the EXTRA_UID that the added
     * broadcast carries.
     */
    private static final int UID = 10123;

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        BackgroundTestSupport.bindPreferences(mApp);
        EntrancePreferences.setUsePersonalData(mApp, true);
        EntrancePreferences.setResurfaceLegalTextCompleted();
        shadowOf(mApp.getPackageManager()).setNameForUid(UID, PACKAGE);
    }

    @Test
    public void installOfWatchedPackageIsLogged() throws Exception {
        // The extras give the watch its package and the item it stands for; the item id comes back
        // in the logged data.
        Intent watch = new Intent(mApp, PackageInstallationService.class);
        watch.setAction("add-monitored-package");
        watch.putExtra("item-package-name", PACKAGE);
        watch.putExtra("item-id", "42");
        watch.putExtra("item-type", "game");
        BackgroundTestSupport.handle(Robolectric.setupService(PackageInstallationService.class),
                watch);

        deliverPackageAdded();

        // Only the LoggingService start is inspected: its tag names the event and its data carries
        // the watched item's id.
        Intent log = BackgroundTestSupport.nextStartedService(mApp, LoggingService.class);
        assertEquals("install-application", log.getStringExtra(LoggingService.DATA_TAG));
        assertTrue(log.getStringExtra(LoggingService.DATA).contains("\"item-id\":\"42\""));
    }

    @Test
    public void installAfterTheWatchExpiredIsNotLogged() throws Exception {
        // The watch list is written straight to the monitored-packages preferences with a
        // validUntil of 2, an entry this test expects to count as expired. commit writes it before
        // the broadcast is delivered.
        mApp.getSharedPreferences("monitored-packages", Context.MODE_PRIVATE).edit()
                .putString("monitored-packages", "{\"list\":[{\"packageName\":\"" + PACKAGE
                        + "\",\"itemId\":\"42\",\"timestamp\":1,\"validUntil\":2}]}")
                .commit();

        deliverPackageAdded();

        // deliverPackageAdded already took the PackageInstallationService start, so an empty queue
        // means no LoggingService was started.
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void appUpdateRunsUpdateServiceWhichArmsSync() throws Exception {
        new EntranceUpdatedReceiver().onReceive(mApp,
                new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The start the receiver queued is taken as RegistrationIntentService, and the update
        // service itself is then run directly.
        BackgroundTestSupport.nextStartedService(mApp, RegistrationIntentService.class);

        BackgroundTestSupport.handle(Robolectric.setupService(EntranceUpdatedService.class),
                new Intent(mApp, EntranceUpdatedService.class));

        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the intent it would fire, which must target
        // SyncAlarmReceiver with EXTRA_FORCE_SYNC set.
        Intent fired = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SyncAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertTrue(fired.getBooleanExtra("EXTRA_FORCE_SYNC", false));
    }

    /** The system's broadcast, then the service it starts. */
    private void deliverPackageAdded() throws Exception {
        // The package: URI names the installed package and EXTRA_UID gives its uid, the two parts
        // of an added broadcast.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE));
        added.putExtra(Intent.EXTRA_UID, UID);
        new PackageInstallationReceiver().onReceive(mApp, added);
        // The receiver only queues PackageInstallationService, so its intent is taken and handled
        // here to finish the work within this call.
        Intent started = BackgroundTestSupport.nextStartedService(mApp,
                PackageInstallationService.class);
        BackgroundTestSupport.handle(Robolectric.setupService(PackageInstallationService.class),
                started);
    }
}
