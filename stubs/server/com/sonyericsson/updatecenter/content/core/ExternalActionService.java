/*
 * Stands in for the update center's ExternalActionService (another program on the device): it
 * records every request (INSTALL, CANCEL, SYNC with extra "id"), and keeps the states of the
 * update center stand-in provider's rows as the update center does: an idle update it is asked to
 * install is queued, downloaded a second later and installed on the device a second after that
 * (its package with the permissions of its "total_permissions" column, its own uid and the
 * system's PACKAGE_ADDED broadcast); a cancel stops it. SYNC is
 * answered with the SYNC_SUCCESS broadcast. It carries the real component's name so that a
 * started intent reaches it.
 */
package com.sonyericsson.updatecenter.content.core;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.sonyericsson.updatecenter.UpdateContract;
import com.velnenor.entrance.stub.DeviceStandIns;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExternalActionService extends Service {

    /** The requests received, oldest first; DeviceStandIns.register clears them. */
    public static final List<Intent> REQUESTS = new CopyOnWriteArrayList<>();

    private static final Uri[] TABLES = {UpdateContract.ApplicationUpdate.CONTENT_URI,
            UpdateContract.GenericUpdate.CONTENT_URI};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        REQUESTS.add(intent);
        String action = intent.getAction();
        final long id = intent.getLongExtra(UpdateContract.EXTRA_ID, -1);
        if (UpdateContract.ACTION_INSTALL.equals(action)) {
            // An idle update is queued; a download already running goes on.
            if (setState(id, UpdateContract.State.STATE_DOWNLOAD_PENDING,
                    UpdateContract.State.STATE_IDLE) > 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setState(id, UpdateContract.State.STATE_DOWNLOAD_RUNNING,
                                UpdateContract.State.STATE_DOWNLOAD_PENDING);
                    }
                }, 1000);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (setState(id, UpdateContract.State.STATE_INSTALLATION_SUCCESS,
                                UpdateContract.State.STATE_DOWNLOAD_RUNNING) > 0) {
                            installOnDevice(id);
                        }
                    }
                }, 2000);
            }
        } else if (UpdateContract.ACTION_CANCEL.equals(action)) {
            setState(id, UpdateContract.State.STATE_CANCELLED, null);
        } else if (UpdateContract.ACTION_SYNC.equals(action)) {
            Intent done = new Intent(UpdateContract.ACTION_SYNC_SUCCESS);
            done.putExtra(UpdateContract.EXTRA_TIMESTAMP, System.currentTimeMillis());
            sendBroadcast(done);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Sets the state of the row with the update center's id (an application update or a generic
     * one); with {@code from}, only while it is in that state. Gives the number of rows set.
     */
    private int setState(long id, int state, Integer from) {
        ContentValues values = new ContentValues();
        values.put(UpdateContract.UpdateColumns.COLUMN_STATE, state);
        String where = "_id = ?";
        String[] args = {Long.toString(id)};
        if (from != null) {
            where += " AND " + UpdateContract.UpdateColumns.COLUMN_STATE + " = ?";
            args = new String[] {Long.toString(id), from.toString()};
        }
        int count = 0;
        for (Uri table : TABLES) {
            count += getContentResolver().update(table, values, where, args);
        }
        return count;
    }

    /** Installs the row's package on the device, with the permissions the row lists. */
    private void installOnDevice(long id) {
        for (Uri table : TABLES) {
            try (Cursor c = getContentResolver().query(table, null, "_id = ?",
                    new String[] {Long.toString(id)}, null)) {
                if (c != null && c.moveToFirst()) {
                    PackageInfo info = new PackageInfo();
                    info.packageName = c.getString(
                            c.getColumnIndexOrThrow(UpdateContract.UpdateColumns.COLUMN_PACKAGE));
                    info.versionName = c.getString(
                            c.getColumnIndexOrThrow(UpdateContract.UpdateColumns.COLUMN_VERSION));
                    info.applicationInfo = new ApplicationInfo();
                    info.applicationInfo.packageName = info.packageName;
                    int permissionsColumn = c.getColumnIndex(
                            UpdateContract.UpdateColumns.COLUMN_TOTAL_PERMISSIONS);
                    if (permissionsColumn >= 0 && c.getString(permissionsColumn) != null) {
                        info.requestedPermissions = c.getString(permissionsColumn).split(",");
                    }
                    DeviceStandIns.installPackage(this, info);
                    return;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
