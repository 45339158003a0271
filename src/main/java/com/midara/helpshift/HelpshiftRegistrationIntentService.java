/*
 * Runs once per start intent and only registers when HelpshiftBridge holds a non-empty GCM sender
 * ID. The work is split across threads: the intent thread posts to ClawActivityCommon.mActivity's
 * UI thread, which starts an AsyncTask whose background thread fetches the token, passes it to
 * Helpshift Core and stores it. Both static fields must be set before the service runs. A local
 * REGISTRATION_COMPLETE broadcast closes every attempt, and listeners read the sent-token flag in
 * default preferences to learn whether it succeeded.
 */
package com.midara.helpshift;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.Nornetia.Android.ClawActivityCommon;
import com.google.android.gms.iid.InstanceID;
import com.helpshift.Core;

/**
 * Fetches a GCM token for HelpshiftBridge's sender ID, registers it with Helpshift, and records
 * the outcome under Consts.SENT_TOKEN_TO_SERVER in default shared preferences.
 */
public class HelpshiftRegistrationIntentService extends IntentService {

    /**
     * Also passed to the IntentService constructor, where it names the worker thread.
     */
    private static final String TAG = "HelpshiftRegistrationIntentService";

    public HelpshiftRegistrationIntentService() {
        super(TAG);
        
        HelpshiftBridge.Log("HelpshiftRegistrationIntentService created");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	HelpshiftBridge.Log("Helpshift GCM onHandleIntent");
    	
    	// An empty ID skips registration, and no broadcast is sent. A null ID is not equal to the
    	// empty string, so it still passes this check.
    	if (!"".equals(HelpshiftBridge.mHelpshiftGCMSenderID))
    	{
    		HelpshiftBridge.Log("Helpshift GCM onHandleIntent " + HelpshiftBridge.mHelpshiftGCMSenderID);
            registerInBackground(HelpshiftBridge.mHelpshiftGCMSenderID);
    	}
    	
    	
    }
    
    /**
     * Returns at once, so onHandleIntent can finish before the token is fetched. The AsyncTask is
     * created and executed on the UI thread because Android requires AsyncTask.execute to be
     * called there.
     */
    public void registerInBackground(final String senderId) {

    	ClawActivityCommon.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {

                        SharedPreferences sharedPreferences = PreferenceManager
                                .getDefaultSharedPreferences(ClawActivityCommon.mActivity.getApplicationContext());
                        try
                        {
                        	HelpshiftBridge.Log("Helpshift GCM Try Registration Token: " + senderId);

                            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
                            
                            // The token is requested for the bridge field, not the senderId
                            // parameter. The parameter is only logged.
                            String token = instanceID.getToken(HelpshiftBridge.mHelpshiftGCMSenderID, "GCM", null);


                            HelpshiftBridge.Log("Helpshift GCM Registration Token Complete: " + token);

                            // Registration comes before saving. If registration throws, the token
                            // is not stored and the flag is set to false.
                            sendRegistrationToServer(token);


                            saveToken(token);

                            // Set to true only after both registration and saving complete without
                            // an exception.
                            sharedPreferences.edit().putBoolean(Consts.SENT_TOKEN_TO_SERVER, true).apply();
                        }
                        catch (Exception e)
                        {
                            HelpshiftBridge.Log("Helpshift GCM  Failed to complete token refresh");

                            // Any exception from getToken, registration or saving ends up here,
                            // and the failure is recorded as false.
                            sharedPreferences.edit().putBoolean(Consts.SENT_TOKEN_TO_SERVER, false).apply();

                            e.printStackTrace();
                        }

                        // Sent after success and after any caught failure alike, so receivers must
                        // check the preference flag for the result.
                        Intent registrationComplete = new Intent(Consts.REGISTRATION_COMPLETE);
                        LocalBroadcastManager.getInstance(ClawActivityCommon.mActivity).sendBroadcast(registrationComplete);

                        // The result string is unused, since onPostExecute does nothing.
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
    
	/**
	 * Writes under the fixed key "token" in default shared preferences, replacing any earlier
	 * token.
	 */
	private void saveToken(String token) {
		SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(ClawActivityCommon.mActivity.getApplicationContext());
        sharedPreferences.edit().putString("token", token).apply();
    }

    /**
     * Registers the GCM registration token with Helpshift.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(final String token) {
    	// The service itself is passed as the Context for Helpshift's device-token registration.
    	Core.registerDeviceToken(this, token);
    	
    	
    }


    
    
}
