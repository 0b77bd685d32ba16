/*
 * Maps a push message type to its handler, matching "sync" and "notification" without regard to
 * case. Any other type, including null, yields null.
 */
package com.velnenor.entrance.gcm.messagehandler;

import android.os.Bundle;

public class MessageHandlerFactory {

	protected static final String TYPE_NOTIFICATION = "notification";
	protected static final String TYPE_SYNC = "sync";

	public static MessageHandler getMessageHandler(String type, Bundle data) {
		MessageHandler messageHandler = null;

		if (TYPE_SYNC.equalsIgnoreCase(type)) {
			messageHandler = new SyncHandler();

		} else if (TYPE_NOTIFICATION.equalsIgnoreCase(type)) {
			// Only notification handlers keep the message data; the sync handler takes none.
			messageHandler = new NotificationHandler(data);

		}

		return messageHandler;
	}
}
