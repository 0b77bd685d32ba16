/*
 * Reacts to a token refresh by starting RegistrationIntentService, which fetches and stores a new
 * token.
 */
package com.velnenor.entrance.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIDTokenService extends InstanceIDListenerService {

	@Override
	public void onTokenRefresh() {
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
	}

}
