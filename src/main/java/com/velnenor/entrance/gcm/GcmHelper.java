/*
 * Fetches and renews the push-messaging registration token through InstanceID. Each call is
 * retried up to five times, sleeping 250 ms after the first failure and doubling each time (250,
 * 500, 1000, 2000, 4000 ms). An interrupted sleep stops the retrying at once. refreshToken deletes
 * the instance identity first and then asks for a fresh token.
 */
package com.velnenor.entrance.gcm;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;
import com.velnenor.entrance.logging.UsageLogging;

import java.io.IOException;

public class GcmHelper {

	private static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
	
	public static String getToken(Context context) {
		InstanceID inst = InstanceID.getInstance(context);

		int retryCount = 5;
		int sleepMs = 250;
		String registration = null;

		while (retryCount-- > 0) {
			try {
				registration = inst.getToken(PROJECT_ID, "GCM", null);
				break; //success (no exception)
			} catch (Exception throwable) {
				// Only token failures are logged; failed deletions below retry silently.
				UsageLogging.logClientError("GCM exception (will retry): " + throwable.toString());

				try {
					Thread.sleep(sleepMs);
					sleepMs = sleepMs * 2;
				} catch (InterruptedException ex) {
					break; //interrupted (break out of the retry loop)
				}
			}
		}
		// Null when all five attempts fail or a sleep is interrupted before a token arrives.
		return registration;
	}
	
	public static String refreshToken(Context context) throws IOException {
		// The boolean from deleteToken is ignored, so a new token is requested even if deletion
		// failed.
		deleteToken(context);
		return getToken(context);
	}
	
	private static boolean deleteToken(Context context) {
		InstanceID inst = InstanceID.getInstance(context);

		int retryCount = 5;
		int sleepMs = 250;
		boolean ok = false;

		while (retryCount-- > 0) {
			try {
				inst.deleteInstanceID();
				ok = true;
				break; //success (no exception)
			} catch (Exception throwable) {
				try {
					Thread.sleep(sleepMs);
					sleepMs = sleepMs * 2;
				} catch (InterruptedException ex) {
					break; //interrupted (break out of the retry loop)
				}
			}
		}
		return ok;
	}
}
