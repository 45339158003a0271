package com.midara.helpshift;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Service used for receiving GCM messages. Helpshift messages are passed on to HelpshiftBridge.
 */
public class HelpshiftGcmListenerService extends GcmListenerService {

	/**
	 * Called when message is received.
	 * 
	 * @param from
	 *            SenderID of the sender.
	 * @param data
	 *            Data bundle containing message data as key/value pairs. For
	 *            Set of keys use data.keySet().
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		HelpshiftBridge.Log("HelpshiftGcmListenerService onMessageReceived ");

		// Handle Helpshift push and ignore others.
		String origin = data.getString("origin");
		// Only messages whose origin is "helpshift" reach the bridge. Messages from other senders
		// are ignored here.
		if (origin != null && origin.equals("helpshift")) {
			Application app = this.getApplication();
			// The application is passed so the bridge can install the SDK when no activity exists.
			HelpshiftBridge.handlePush(this, data, app);
		}
	}
}
