/*
 * Handles Instance ID token refresh callbacks for the game's own push setup. It logs under its
 * short TAG and leaves all token work to a started service.
 */
package com.midara.pushNotification;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MidaraInstanceIDListenerService extends InstanceIDListenerService {
	
	private static final String TAG = "MidaraInstanceIDLS";
	
	@Override
	public void onTokenRefresh() {
		Utils.log(TAG, "GCM onTokenRefresh:");
	    // A refreshed token triggers a new registration through MidaraRegistrationIntentService.
	    Intent intent = new Intent(this, MidaraRegistrationIntentService.class);
	    startService(intent);
	}
}
