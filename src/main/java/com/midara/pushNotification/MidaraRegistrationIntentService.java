/*
 * Registers the game's GCM token with its own backend through NotificationBridge, instead of
 * through Helpshift. Work hops from the intent thread to ClawActivityCommon.mActivity's UI thread,
 * then to an AsyncTask. That task fetches the token, passes it to
 * NotificationBridge.sendRegistrationToServer, records the outcome in default preferences and
 * broadcasts REGISTRATION_COMPLETE. Unlike the Helpshift service, it does not save the token under
 * a preference key. NotificationBridge.GCMSenderID and the activity field must be set before it
 * runs.
 */
package com.midara.pushNotification;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.Nornetia.Android.ClawActivityCommon;
import com.google.android.gms.iid.InstanceID;

public class MidaraRegistrationIntentService extends IntentService {

    private static final String TAG = "MidaraRegIntentService";

    public MidaraRegistrationIntentService() {
        super(TAG);
        
        Utils.log(TAG, "MidaraRegistrationIntentService created");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	Utils.log(TAG, "GCM onHandleIntent");
    	
    	// An empty sender ID means no registration and no broadcast. A null ID is not equal to the
    	// empty string, so it still passes.
    	if (!"".equals(NotificationBridge.GCMSenderID))
    	{
    		Utils.log(TAG, "GCM onHandleIntent" + NotificationBridge.GCMSenderID);
            registerInBackground(NotificationBridge.GCMSenderID);
    	}
    	
    	
    }
    
    public void registerInBackground(final String senderId) {

    	// The AsyncTask must be created and executed on the UI thread, hence the post to the
    	// activity.
    	ClawActivityCommon.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {

                        SharedPreferences sharedPreferences = PreferenceManager
                                .getDefaultSharedPreferences(ClawActivityCommon.mActivity.getApplicationContext());
                        try
                        {
                        	Utils.log(TAG, "GCM Try Registration Token: " + senderId);

                            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
                            
                            // The token is fetched for the bridge's field. The senderId parameter
                            // is only used in the log line above.
                            String token = instanceID.getToken(NotificationBridge.GCMSenderID, "GCM", null);


                            Utils.log(TAG, "GCM Registration Token Complete: " + token);

                            NotificationBridge.sendRegistrationToServer(token);

                            // Reached only if both the token fetch and the hand-off to the bridge
                            // complete without throwing.
                            sharedPreferences.edit().putBoolean(Consts.SENT_TOKEN_TO_SERVER, true).apply();
                        }
                        catch (Exception e)
                        {
                            Utils.log(TAG, "GCM  Failed to complete token refresh");

                            sharedPreferences.edit().putBoolean(Consts.SENT_TOKEN_TO_SERVER, false).apply();

                            e.printStackTrace();
                        }

                        // Broadcast after success and after any caught failure, so listeners must
                        // read SENT_TOKEN_TO_SERVER to know which one happened.
                        Intent registrationComplete = new Intent(Consts.REGISTRATION_COMPLETE);
                        LocalBroadcastManager.getInstance(ClawActivityCommon.mActivity).sendBroadcast(registrationComplete);

                        return "";
                    }


                    @SuppressWarnings("unchecked")
                    @Override
                    protected void onPostExecute(String msg) {

                    }
                }.execute(null, null, null);
            }
        });
    }
    
	
    
    
}
