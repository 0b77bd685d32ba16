package com.velnenor.entrance.operatorapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the boot completed broadcast.
 * We use this to re-set alarm and notifications when we get reboot
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    /**
     * The boot intent keeps its action, so OpAppService treats it as a reboot and restores the
     * stored alarm.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, OpAppService.class);
        try {
            context.startService(intent);
        } catch (SecurityException ignored) {
            // Enough to know that we don't have the permissions.
        }
    }
}
