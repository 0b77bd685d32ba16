package com.velnenor.entrance.operatorapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.velnenor.entrance.R;

/**
 * Receiver for the update center sync action
 */
public class UpdateCenterSyncReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startOpAppServiceIfNecessary(context, intent);
    }

    /**
     * A check to make sure that we don't start OpAppService when the update center
     * has already have been initiated.
     * @param context Context
     * @param intent The intent from the Broadcast
     */
    private void startOpAppServiceIfNecessary(Context context, Intent intent) {
        Resources resources = context.getResources();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // true here means the service should be started. It stays true only while the stored sync
        // flag is false.
        boolean shouldStartService = true;

        // Once OpAppService records a sync, later sync broadcasts are ignored until a SIM change
        // clears the flag.
        if(preferences.getBoolean(resources.getString(R.string.op_app_update_center_synced), false)) {
            // We have been initiated
            shouldStartService = false;
        }
        if(shouldStartService) {
            intent.setClass(context, OpAppService.class);
            try {
                context.startService(intent);
            } catch (SecurityException ignored) {
                // Enough to know that we don't have the permissions.
            }
        }
    }
}
