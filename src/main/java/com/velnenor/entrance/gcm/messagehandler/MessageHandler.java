/*
 * Contract for the action run for one received push message.
 */
package com.velnenor.entrance.gcm.messagehandler;

import android.content.Context;

public interface MessageHandler {

	public void performAction(Context context);
}
