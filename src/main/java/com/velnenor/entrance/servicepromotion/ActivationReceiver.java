/*
 * Reacts to two broadcasts that turn the services on or off. Each first toggles external UDL
 * services. The udl-flag extra then picks a narrow path that only switches the UDL preference and
 * logs it. Otherwise it takes a broad path that sets data acceptance and personal data use, logs
 * the change and requests a data sync.
 */
package com.velnenor.entrance.servicepromotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceUtils;

public class ActivationReceiver extends BroadcastReceiver {
    private static final boolean DEBUG = false;

    private static final String TAG = "ActivationReceiver";
    private static final String ACTION_ACTIVATE_SERVICE =
            "com.velnenor.xperiaservices.intent.action.ACTION_ACTIVATE_SERVICE";
    private static final String ACTION_DEACTIVATE_SERVICE =
            "com.velnenor.xperiaservices.intent.action.ACTION_DEACTIVATE_SERVICE";
    private static final String EXTRA_UDL_FLAG = "udl-flag";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context, intent or action leaves nothing to handle, so the broadcast is ignored.
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }

        // The flag stays false when the extra is absent; hasUdlFlag keeps an absent extra apart
        // from an explicit false.
        boolean udlFlag = false;
        boolean hasUdlFlag = intent.hasExtra(EXTRA_UDL_FLAG);
        if (hasUdlFlag) {
            udlFlag = intent.getBooleanExtra(EXTRA_UDL_FLAG, false);
        }

        if (ACTION_ACTIVATE_SERVICE.equals(intent.getAction())) {

            EntranceUtils.enableExternalUDLServices(context, true);
            // Only an explicit true takes the UDL path; a missing or false flag falls through to
            // full activation.
            if (hasUdlFlag && udlFlag) {
                EntrancePreferences.setUseUdl(context, true);
                GaTrackingUtil.logXperiaServicesUDLChanged(true);
            } else {
                EntrancePreferences.setHasAcceptedData(true);
                //update preference
                EntrancePreferences.setUsePersonalData(context.getApplicationContext(),true);
                // Marks the legal text resurfacing as done; only activation does this.
                EntrancePreferences.setResurfaceLegalTextCompleted();
                GaTrackingUtil.logXperiaServicesActivationChanged(true);
                EntranceDataHandler dataHandler = new EntranceDataHandler(context);
                dataHandler.requestSync(true, false, false, null);
            }

        } else if  (ACTION_DEACTIVATE_SERVICE.equals(intent.getAction())) {

            EntranceUtils.enableExternalUDLServices(context, false);
            // Mirror of activation: only an explicit false takes the UDL path, so udl-flag true
            // here still performs full deactivation.
            if (hasUdlFlag && !udlFlag) {
                EntrancePreferences.setUseUdl(context, false);
                GaTrackingUtil.logXperiaServicesUDLChanged(false);
            } else {
                EntrancePreferences.setHasAcceptedData(false);
                //update preference
                EntrancePreferences.setUsePersonalData(context.getApplicationContext(),false);
                GaTrackingUtil.logXperiaServicesActivationChanged(false);
                EntranceDataHandler dataHandler = new EntranceDataHandler(context);
                dataHandler.requestSync(true, false, false, null);
            }
        }

    }
}
