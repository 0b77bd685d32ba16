/*
 * Fetches a registration token on a background worker and saves it to preferences, but does
 * nothing unless notifications are enabled.
 */
package com.velnenor.entrance.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.sdk.EntranceSdk;
import com.velnenor.entrance.settings.EntrancePreferences;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegistrationService";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        boolean isEnabled = new EntranceSdk(this).getFeatureConfig().showNotifications().isEnabled();
        if (isEnabled) {
            String token = GcmHelper.getToken(this);

            // Saved before the null check, so a failed fetch stores null too.
            EntrancePreferences.setGcmRegistrationToken(token);

            // A successful registration is logged twice, once in normal and once in anonymous
            // usage logging.
            if (token != null) {
                UsageLogging.logGcmRegId();
                UsageLogging.AnonymousLogging.logGcmRegId();
            } else {
                UsageLogging.logClientError("Could not register for gcm");
            }
        }
	}

	
}
