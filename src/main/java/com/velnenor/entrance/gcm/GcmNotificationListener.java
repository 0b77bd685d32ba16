/*
 * Receives incoming push messages only while the notifications feature is enabled. It picks a
 * handler from the message's "type" value and runs it with this service as context. Types without
 * a handler are logged and dropped.
 */
package com.velnenor.entrance.gcm;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.velnenor.entrance.gcm.messagehandler.MessageHandler;
import com.velnenor.entrance.gcm.messagehandler.MessageHandlerFactory;
import com.velnenor.entrance.sdk.EntranceSdk;

public class GcmNotificationListener extends GcmListenerService {

	private static final String TAG = "GcmNotificationListener";

	@Override
	public void onMessageReceived(String sender, Bundle data) {
        boolean isEnabled = new EntranceSdk(this).getFeatureConfig().showNotifications().isEnabled();
        if (isEnabled) {
            String type = data.getString("type");
            // A missing type reaches the factory as null, which matches no handler.
            MessageHandler messageHandler = MessageHandlerFactory.getMessageHandler(type, data);
            if (messageHandler != null) {
                messageHandler.performAction(this);
            } else {
                Log.e(TAG, "Push message type not supported: " + type);
            }
        }
	}

}
