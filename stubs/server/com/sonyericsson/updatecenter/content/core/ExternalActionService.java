package com.sonyericsson.updatecenter.content.core;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.sonyericsson.updatecenter.UpdateContract;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the update center's ExternalActionService (another program on the device): it
 * records every request (INSTALL, CANCEL, SYNC with extra "id"), marks the named generic update as
 * queued or cancelled in the update center stand-in provider, and answers SYNC with the
 * SYNC_SUCCESS broadcast. It carries the real component's name so that a started intent reaches it.
 */
public class ExternalActionService extends Service {

    /** The requests received, oldest first; DeviceStandIns.register clears them. */
    public static final List<Intent> REQUESTS = new CopyOnWriteArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        REQUESTS.add(intent);
        String action = intent.getAction();
        if (UpdateContract.ACTION_INSTALL.equals(action)) {
            setState(intent, UpdateContract.State.STATE_DOWNLOAD_PENDING);
        } else if (UpdateContract.ACTION_CANCEL.equals(action)) {
            setState(intent, UpdateContract.State.STATE_CANCELLED);
        } else if (UpdateContract.ACTION_SYNC.equals(action)) {
            Intent done = new Intent(UpdateContract.ACTION_SYNC_SUCCESS);
            done.putExtra(UpdateContract.EXTRA_TIMESTAMP, System.currentTimeMillis());
            sendBroadcast(done);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void setState(Intent intent, int state) {
        long id = intent.getLongExtra(UpdateContract.EXTRA_ID, -1);
        ContentValues values = new ContentValues();
        values.put(UpdateContract.UpdateColumns.COLUMN_STATE, state);
        // The id is the update center's own row id: an application update or a generic one.
        for (Uri table : new Uri[] {UpdateContract.ApplicationUpdate.CONTENT_URI,
                UpdateContract.GenericUpdate.CONTENT_URI}) {
            getContentResolver().update(table, values, "_id = ?", new String[] {Long.toString(id)});
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
