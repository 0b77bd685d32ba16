/*
 * Forwards a notification push message to NotificationService. The payload and the second
 * signature are copied from the message data into the service intent under the same keys.
 */
package com.velnenor.entrance.gcm.messagehandler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationHandler implements MessageHandler {

	private static final String TAG = NotificationHandler.class.getSimpleName();

	public static final String NOTIFICATION_DATA = "notification_data";
    public static final String NOTIFICATION_SIGNATURE = "notification_signature";
    public static final String NOTIFICATION_SIGNATURE2 = "notification_signature2";
    public static final String NOTIFICATION_ID = "notificationId";

	public static final String LAUNCH_START_EXTRA_GCM_NOTIFICATION = "launch-from-gcm-notification";
	public static final String NOTIFICATION_ID_EXTRA = "notification-id-extra";

	/**
	 * performAction reads this, so the bundle passed in must be non-null.
	 */
	private Bundle data = null;

	public NotificationHandler(Bundle data) {
		this.data = data;
	}

	@Override
	public void performAction(Context context) {
		Intent intent = new Intent(context, NotificationService.class);
		// An absent key gives null, which is still put into the intent as an extra.
		String notificationData = data.getString(NOTIFICATION_DATA);
		intent.putExtra(NOTIFICATION_DATA, notificationData);
        // Only the value under NOTIFICATION_SIGNATURE2 is read and forwarded here.
        String notificationSignature = data.getString(NOTIFICATION_SIGNATURE2);
        intent.putExtra(NOTIFICATION_SIGNATURE2, notificationSignature);

		ComponentName componentName = context.startService(intent);
		// Per Android, startService returns null when the target service does not exist.
		if (componentName == null){
			Log.e(TAG, "Failed to start notification service!");
		}
	}

}
