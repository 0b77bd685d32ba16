package com.velnenor.entrance.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.entrance.gcm.RegistrationIntentService;

/**
 * Starts the update handling services when this receiver is triggered.
 */
public class EntranceUpdatedReceiver extends BroadcastReceiver {
    /**
     * Starts two services independently; neither waits for the other, and each runs whenever this
     * receiver fires.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Start the update handling service.
        Intent downloadService = new Intent(context, EntranceUpdatedService.class);
        context.startService(downloadService);

        // Update GCM registration.
        Intent gcmRegistrationIntent = new Intent(context, RegistrationIntentService.class);
        context.startService(gcmRegistrationIntent);
    }
}
