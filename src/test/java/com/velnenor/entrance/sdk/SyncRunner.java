package com.velnenor.entrance.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.velnenor.entrance.EntranceApplication;
import com.velnenor.entrance.R;
import com.velnenor.entrance.sdk.internal.sync.SyncService;
import com.velnenor.entrance.settings.EntrancePreferences;

import org.robolectric.Robolectric;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks for a sync the way the app does (EntranceSdk.requestSync with the ClientInfo that
 * EntranceDataHandler builds), then runs the SyncService that the request started, as the system
 * would, and waits for its result. The root URL is the content server stand-in's, which listens
 * on a free port so that runs on one machine do not meet.
 */
final class SyncRunner {
    int resultCode = -1;
    Bundle resultData;

    static ClientInfo clientInfo(Context context, String rootUrl, boolean personalData) {
        EntrancePreferences.init(context);
        return new ClientInfo(context, rootUrl,
                context.getString(R.string.entrance_api_key), personalData, false, "entrance",
                EntranceApplication.getApplicationVersionName());
    }

    static int sync(Context context, String rootUrl, boolean force) throws InterruptedException {
        return new SyncRunner().run(context, clientInfo(context, rootUrl, false), force);
    }

    int run(Context context, ClientInfo clientInfo, boolean force) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                resultCode = code;
                resultData = data;
                done.countDown();
            }
        };
        new EntranceSdk(context).requestSync(clientInfo, force, receiver);
        Application app = (Application) context.getApplicationContext();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null
                && !SyncService.class.getName().equals(started.getComponent().getClassName()));
        if (started == null) {
            throw new AssertionError("requestSync started no SyncService");
        }
        Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("sync gave no result");
        }
        return resultCode;
    }
}
