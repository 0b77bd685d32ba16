/*
 * Runs one sync per intent on the IntentService worker thread and reports the outcome through a
 * caller-supplied ResultReceiver. start packs the force flag, sync context and receiver into the
 * intent, and onHandleIntent unpacks them. It then builds the server client, UDL updater and
 * SyncSession, and runs the session. Finally it derives a recommended next-sync time from the
 * earliest list expiry in local storage.
 */
package com.velnenor.entrance.sdk.internal.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.entranceserver.EntranceServer;
import com.velnenor.entrance.sdk.internal.entranceserver.EntranceServerFactory;
import com.velnenor.entrance.sdk.internal.net.EntranceSyncContext;
import com.velnenor.entrance.sdk.internal.storage.LocalStorageListProvider;
import com.velnenor.entrance.sdk.internal.udlserver.UdlUpdater;
import com.velnenor.flix.debug.Logx;

public class SyncService extends IntentService {

    /**
     * Extra keys written by start and read by onHandleIntent; both sides must use the same names.
     */
    private static final String EXTRA_RESULT_RECEIVER = "result-receiver";
    private static final String EXTRA_FORCE_SYNC = "force-sync";
    private static final String EXTRA_CLIENT_INFO = "client-info";

    public static void start(Context context,
                             boolean forceSync,
                             EntranceSyncContext syncConfig,
                             ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra(EXTRA_FORCE_SYNC, forceSync);
        intent.putExtra(EXTRA_CLIENT_INFO, syncConfig);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        try {
            context.startService(intent);
        } catch (SecurityException e) {
            // Not allowed to start the service; the sync is silently skipped.
        }
    }

    public SyncService() {
        super("Entrance SDK Sync Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The receiver may be absent; the sync still runs, but no result is sent.
            ResultReceiver resultReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
            EntranceSyncContext syncConfig =
                    (EntranceSyncContext) intent.getSerializableExtra(EXTRA_CLIENT_INFO);

            if (syncConfig == null) {
                Logx.w("Not able to start sync without context!");
            } else {
                // A sync is forced either on request or when the stored sync timestamps are not
                // valid.
                boolean forceSync = intent.getBooleanExtra(EXTRA_FORCE_SYNC, false) ||
                        !SyncTimestampHelper.areSyncTimestampsValid(DataSources.localStorage(this));

                LocalStorageListProvider localStorage = DataSources.localStorage(this);
                // The offline fallback is allowed only when the stored last-sync timestamp equals
                // Long.MIN_VALUE.
                boolean offlineFallbackAllowed = isOfflineFallbackAllowed(localStorage);

                EntranceServer server =
                        EntranceServerFactory.createEntranceServer(this,
                                syncConfig,
                                offlineFallbackAllowed);

                UdlUpdater udlUpdater = new UdlUpdater(syncConfig);

                SyncSession manager = new SyncSession(forceSync, localStorage, server, udlUpdater);
                Context context = getBaseContext();
                SyncResult result = manager.sync(context);

                if (resultReceiver != null) {
                    Long earliestTimestamp =
                            SyncTimestampHelper.getEarliestValidUntilTimestampForLists(
                                    DataSources.localStorage(this));
                    // With no list expiry stored, the current time is used, so the next sync time
                    // is based on now.
                    if (earliestTimestamp == null) {
                        earliestTimestamp = System.currentTimeMillis();
                    }

                    SyncResultSender resultSender =
                            new SyncResultSender(result, earliestTimestamp);
                    resultSender.sendResult(resultReceiver);
                }
            }
        }
    }

    private boolean isOfflineFallbackAllowed(LocalStorageListProvider localStorage) {
        return localStorage.getLastSyncTimestamp() == Long.MIN_VALUE;
    }
}
