/*
 * Checks one install end to end: a generic update row is put in the update center's provider, an
 * install row for the same package is inserted, and InstallService gets an install command and
 * then a cancel for the item. The intents the service started are then delivered to the update
 * center's ExternalActionService, which records each request and updates the row's state. Both
 * commands must reach the service before runUpdateCenter runs, since the update center is only
 * driven afterwards.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.updatecenter.UpdateContract;
import com.sonyericsson.updatecenter.content.core.ExternalActionService;
import com.velnenor.entrance.install.InstallElement;
import com.velnenor.entrance.install.InstallService;
import com.velnenor.entrance.stub.DeviceStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Install: once an install row has its item's details, InstallService asks the update center to
 * install the matching generic update, and a cancel of that item asks it to cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCenterInstallTest {

    @Test
    public void installRowReachesUpdateCenterAndCancelFollows() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceStandIns.register(app);
        // Id 7 is the update center's own row id; the cancel request must carry this id, not the
        // app's install id.
        ContentValues update = new ContentValues();
        update.put(UpdateContract.UpdateColumns._ID, 7L);
        update.put(UpdateContract.UpdateColumns.COLUMN_NAME, "Quick Scan");
        // Same package as the install row below, which is how the install is matched to this
        // generic update.
        update.put(UpdateContract.UpdateColumns.COLUMN_PACKAGE, "com.example.standin.top_apps_1");
        app.getContentResolver().insert(UpdateContract.GenericUpdate.CONTENT_URI, update);

        InstallElement row = new InstallElement(true);
        row.setItemId("top_apps-1");
        row.setPackageName("com.example.standin.top_apps_1");
        // The returned id is what the install command points at.
        long installId = row.insert(app);

        InstallService service = Robolectric.setupService(InstallService.class);
        Intent command = new Intent(app, InstallService.class);
        command.putExtra(InstallService.COMMAND, InstallService.COMMAND_INSTALL);
        command.putExtra(InstallService.INSTALL_ID, installId);
        // onStartCommand is called directly with start ids 1 and 2, so the cancel is queued right
        // after the install.
        service.onStartCommand(command, 0, 1);
        // The cancel names the item by its id in the intent's data URI, not by the install id.
        service.onStartCommand(new Intent(InstallService.ACTION_CANCEL, Uri.parse("top_apps-1")),
                0, 2);
        runUpdateCenter(app);

        assertEquals(2, ExternalActionService.REQUESTS.size());
        assertEquals(UpdateContract.ACTION_INSTALL, ExternalActionService.REQUESTS.get(0).getAction());
        assertEquals(UpdateContract.ACTION_CANCEL, ExternalActionService.REQUESTS.get(1).getAction());
        assertEquals(7L, ExternalActionService.REQUESTS.get(1).getLongExtra("id", -1));
        try (Cursor c = app.getContentResolver().query(
                Uri.withAppendedPath(UpdateContract.GenericUpdate.CONTENT_URI, "7"), null, null,
                null, null)) {
            // The cursor must move to its first row before getInt can read the state column.
            c.moveToFirst();
            assertEquals(UpdateContract.State.STATE_CANCELLED, c.getInt(c.getColumnIndex("state")));
        }
    }

    /** Runs the update center's service for each intent the app started at it, as the system does. */
    private static void runUpdateCenter(Application app) {
        Intent intent;
        // Drains every service start the app made; intents for other packages are taken off the
        // queue and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (DeviceStandIns.UPDATE_CENTER_PACKAGE.equals(intent.getComponent().getPackageName())) {
                // A new ExternalActionService is created for each intent, as for a fresh start by
                // the system.
                Robolectric.buildService(ExternalActionService.class, intent).create()
                        .startCommand(0, 1);
            }
        }
    }
}
