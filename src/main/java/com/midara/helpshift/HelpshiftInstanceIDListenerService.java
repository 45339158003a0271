/*
 * Listens for Instance ID token refresh events from Google Play services. It does no token work
 * itself and only logs before handing off.
 */
package com.midara.helpshift;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class HelpshiftInstanceIDListenerService extends InstanceIDListenerService {
	
	@Override
	public void onTokenRefresh() {
		HelpshiftBridge.Log("Helpshift GCM onTokenRefresh:");
	    // A refreshed token is registered again through HelpshiftRegistrationIntentService.
	    Intent intent = new Intent(this, HelpshiftRegistrationIntentService.class);
	    startService(intent);
	    
	   
	}

}
