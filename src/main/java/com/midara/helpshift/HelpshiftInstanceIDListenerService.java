package com.midara.helpshift;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class HelpshiftInstanceIDListenerService extends InstanceIDListenerService {
	
	@Override
	public void onTokenRefresh() {
		HelpshiftBridge.Log("Helpshift GCM onTokenRefresh:");
	    // A token refresh starts HelpshiftGcmListenerService with an empty intent.
	    Intent intent = new Intent(this, HelpshiftGcmListenerService.class);
	    startService(intent);
	    
	   
	}

}
