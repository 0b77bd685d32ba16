/*
 * Receives an intent that carries a bundle of notification data and picks a handler from the
 * bundle's "type" string. That handler then acts, with this service as its context. An unsupported
 * type or a missing bundle is only logged.
 */
package com.velnenor.entrance.gcm.messagehandler;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * An {@link IntentService} subclass used for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class NotificationAlarmService extends IntentService {

    private static final String TAG = "NotificationAlarmS";
    /**
     * Callers must put the bundle under this key, or the service logs that no bundle was found.
     */
    public static final String NOTIFICATION_BUNDLE_EXTRA = "notification-bundle-extra";

    public NotificationAlarmService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped without any log entry.
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra(NOTIFICATION_BUNDLE_EXTRA);
            if (bundle != null) {
                String type = bundle.getString("type");
                MessageHandler handler = MessageHandlerFactory.getMessageHandler(type, bundle);
                if (handler != null) {
                    handler.performAction(this);
                }
                else {
                    Log.e(TAG, "Push message type not supported: " + type);
                }
            }
            else {
                Log.e(TAG, "Notification Bundle not found");
            }
        }
    }

}
