/*
 * Checks the install path under Robolectric. InstallService requests become rows in the provider
 * behind Installs.InstallRecord.CONTENT_URI. The provider stores a version name unchanged, and the
 * sticky service copes with a null restart intent. InstallActivity opens PermissionActivity for a
 * result and, on RESULT_OK, starts InstallService with the details URL as its data. The service is
 * driven directly through onStartCommand, and started services are read back with
 * BackgroundTestSupport.nextStartedService.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.entrance.install.InstallActivity;
import com.velnenor.entrance.install.InstallService;
import com.velnenor.entrance.install.Installs;
import com.velnenor.entrance.permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Install: an instant install goes through the permission dialog to InstallService, and an install
 * request leaves one install row per package in InstallProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallProviderTest {

    @Test
    public void installRequestRecordsRowAndReplacesEarlierOneOfSamePackage() {
        Application app = RuntimeEnvironment.getApplication();
        InstallService service = Robolectric.setupService(InstallService.class);

        // Two requests for the same package with different details URLs, under start ids 1 and 2.
        service.onStartCommand(install("http://127.0.0.1:8080/detail/1", "com.example.a"), 0, 1);
        service.onStartCommand(install("http://127.0.0.1:8080/detail/2", "com.example.a"), 0, 2);

        try (Cursor c = app.getContentResolver().query(Installs.InstallRecord.CONTENT_URI, null,
                null, null, null)) {
            // One row that holds the later URL shows that the second request replaced the first
            // rather than adding a row.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("com.example.a",
                    c.getString(c.getColumnIndex(Installs.InstallRecord.COLUMN_PACKAGE)));
            assertEquals("http://127.0.0.1:8080/detail/2",
                    c.getString(c.getColumnIndex(Installs.InstallRecord.COLUMN_DETAILS_URL)));
        }
    }

    @Test
    public void recordKeepsItsVersionNameAsGiven() {
        Application app = RuntimeEnvironment.getApplication();
        // Inserts through the content resolver without the service, so only the provider's
        // handling of the value is exercised.
        ContentValues values = new ContentValues();
        values.put(Installs.InstallRecord.COLUMN_PACKAGE, "com.example.a");
        values.put(Installs.InstallRecord.COLUMN_VERSION_NAME, "1.0");
        app.getContentResolver().insert(Installs.InstallRecord.CONTENT_URI, values);

        try (Cursor c = app.getContentResolver().query(Installs.InstallRecord.CONTENT_URI, null,
                null, null, null)) {
            c.moveToFirst();
            assertEquals("1.0",
                    c.getString(c.getColumnIndex(Installs.InstallRecord.COLUMN_VERSION_NAME)));
        }
    }

    @Test
    public void restartWithoutIntentAfterProcessDeathDoesNotCrash() {
        InstallService service = Robolectric.setupService(InstallService.class);

        // The system restarts the sticky service with no intent once its process has died.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
    }

    @Test
    public void instantInstallAsksForPermissionsThenStartsInstall() {
        Application app = RuntimeEnvironment.getApplication();
        // The data URI names an app id; the extras add the requested permission, target SDK 16 and
        // the details URL.
        Intent instant = new Intent(InstallActivity.ACTION_INSTALL,
                Uri.parse("entrance://app/applications/3810"));
        instant.putExtra(InstallActivity.USES_PERMISSIONS, "android.permission.CAMERA");
        instant.putExtra(InstallActivity.TARGET_SDK_VERSION, 16);
        instant.putExtra(InstallActivity.DETAILS_URL, "http://127.0.0.1:8080/detail/3810");

        ShadowActivity activity = shadowOf(
                Robolectric.buildActivity(InstallActivity.class, instant).setup().get());
        // The first activity started for a result must be the permission dialog.
        ShadowActivity.IntentForResult dialog = activity.getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(),
                dialog.intent.getComponent().getClassName());
        // Sends RESULT_OK back with the dialog's own intent, as an accepted dialog would; only
        // after this is the service expected to start.
        activity.receiveResult(dialog.intent, Activity.RESULT_OK, null);

        Intent started = BackgroundTestSupport.nextStartedService(app, InstallService.class);
        assertEquals(InstallService.ACTION_INSTALL, started.getAction());
        // The DETAILS_URL extra comes back as the service intent's data.
        assertEquals("http://127.0.0.1:8080/detail/3810", started.getDataString());
    }

    /**
     * Builds a request in the shape these tests feed onStartCommand: action ACTION_INSTALL, the
     * details URL as data and the package name under the "package" extra.
     */
    private static Intent install(String detailsUrl, String packageName) {
        Intent intent = new Intent(InstallService.ACTION_INSTALL, Uri.parse(detailsUrl));
        intent.putExtra("package", packageName);
        return intent;
    }
}
