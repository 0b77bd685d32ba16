package com.velnenor.entrance.operatorapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the network connectivity change.
 * This is used to fetch data again when we get online and we have not successfully done the last
 * check for notification
 */
public class ConnectionChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            intent.setClass(context, OpAppService.class);
            context.startService(intent);
        } catch (SecurityException ignored) {
            // Enough to know that we don't have the permissions.
        }
    }
}
