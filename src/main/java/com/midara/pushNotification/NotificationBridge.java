/*
 * Connects the app's native side to push messaging. Java code reports device tokens, notification
 * launches, reward tokens and the Play Services check result to native methods, and native code
 * reads back the last notification data and group id. A lazily created singleton registers itself
 * with ClawActivityCommon as a lifecycle listener. Its callbacks add a local broadcast receiver on
 * resume, remove it on pause, and inspect the activity's launching intent for notification extras.
 * All state sits in static fields shared with the static entry points. initialize() must run
 * before enablePushNotifications(), because it builds the receiver that registerReceiver() passes
 * to LocalBroadcastManager.
 */
package com.midara.pushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.Nornetia.Android.ClawActivityCommon;
import com.Nornetia.Android.ClawActivityCycleListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.midara.IntentUtils;

public class NotificationBridge implements ClawActivityCycleListener {
    private static final String TAG = "NotificationBridge";
    //Google SenderID
    public static String GCMSenderID = "";

    /**
     * Non-null from the first getInstance() until release(), which also detaches it from lifecycle
     * callbacks.
     */
    private static NotificationBridge s_instance = null;

    //Broadcast receiver for the "registrationComplete" broadcast.
    private static BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Stops registerReceiver() from adding the same receiver twice, for example when
     * enablePushNotifications() runs while the activity is already resumed.
     */
    private static boolean isReceiverRegistered = false;
    /**
     * Set to true only after a successful check and never reset here, so once one check passes,
     * later failed checks still report true.
     */
    private static boolean isGoogleServicesUpToDate = false;

    /**
     * Set only in onActivityCreate() when the launching intent carries the notification marker
     * extra; nothing here clears it.
     */
    private static boolean sLaunchFromNotification = false;
    private static String sNotificationGroupId = null;
    /**
     * Holds Utils.convertData output for the latest tapped or silent notification bundle; null
     * until one arrives or after resetLastNotificationData().
     */
    private static String sLastNotificationData = null;
    
    /**
     * True after create, start, restart and resume; false after pause, stop and destroy.
     */
    public static boolean sIsActivityInForegorund = false;
    
    public static NotificationBridge getInstance()
    {
    	// Creating the instance also subscribes it to activity lifecycle events, so the callbacks
    	// below start firing only after the first call.
    	if(s_instance == null)
    	{
    		s_instance = new NotificationBridge();
    		Utils.log(TAG, "create instance");
    		ClawActivityCommon.AddCycleListener(s_instance);
    	}
    	return s_instance;
    }
    
    /**
     * Stores the sender id and makes sure the singleton exists. It then builds a fresh receiver on
     * each call but does not register it. Always returns true.
     */
    public static boolean initialize(String senderID)
    {
    	Utils.log(TAG, "initialize(): SenderID(" + senderID + ")");

    	GCMSenderID = senderID;
    	getInstance();

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver only logs whether a sent-token flag is set in the default shared
                // preferences; it starts no further work.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences.getBoolean(Consts.SENT_TOKEN_TO_SERVER, false);
                Utils.log(TAG, "onReceive(): sentToken " + sentToken);
            }
        };
    	return true;
    }
    
    /**
     * This setter and the three below persist through StorageUtils, using the current activity's
     * application context.
     */
    public static void setSoundFile(String soundPath) {
        StorageUtils.storeSoundPath(soundPath, ClawActivityCommon.mActivity.getApplicationContext());
    }

    public static void setVibration(boolean vibrationsEnabled) {
		StorageUtils.storeVibrationSettings(vibrationsEnabled, ClawActivityCommon.mActivity.getApplicationContext());
    }

    public static void setLocalLayoutPrefix(String layoutPrefix) {
        StorageUtils.storeLocalLayoutPrefix(layoutPrefix, ClawActivityCommon.mActivity.getApplicationContext());
    }

    public static void setDownloadedLayoutPrefix(String layoutPrefix) {
        StorageUtils.storeDownloadedLayoutPrefix(layoutPrefix, ClawActivityCommon.mActivity.getApplicationContext());
    }
    
    /**
     * Undoes getInstance(): removes the receiver, detaches from lifecycle events and drops the
     * singleton. With no instance it does nothing, so a second call has no effect.
     */
    public static void release(){
    	Utils.log(TAG, "release()");
    	if(s_instance != null)
    	{
    		unregisterReceiver();
			ClawActivityCommon.RemoveCycleListener(s_instance);
    		s_instance = null;
    	}
    }
    
    /**
     * Tries to enable GooglePlayServices messaging. If GooglePlayServices are missing or
     * out of date and allowUi is set, the user is shown an error dialog.
     * It means that it may or may not have result.
     */
    public static void enablePushNotifications(final boolean allowUi) {
		Utils.log(TAG, "enablePushNotifications() "+allowUi);
		// Registered before the service starts, so a REGISTRATION_COMPLETE broadcast sent
		// afterwards reaches the receiver.
		registerReceiver();
    	Runnable r = new Runnable() {
			public void run() {
					 
				// Returns the cached flag, so the service also starts when an earlier check in
				// this process passed even if this one failed.
				boolean servicesUpToDate = checkPlayServices(allowUi);
			    // Start IntentService to register this application with GCM.
		        if (servicesUpToDate) {
		    		Intent intent = new Intent(ClawActivityCommon.mActivity, MidaraRegistrationIntentService.class);
		    	    ClawActivityCommon.mActivity.startService(intent);
		        }  
			}
		};
		// Runs on the UI thread because checkPlayServices() may build and show an error dialog.
		ClawActivityCommon.mActivity.runOnUiThread(r);
    }
    
    /**
     * Only stops listening for the registration broadcast; no token is dropped and no service is
     * stopped.
     */
    public static void disablePushNotifications(){
		Utils.log(TAG, "disablePushNotifications()");
   		unregisterReceiver();
	}
	
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't and allowUi is set, display a dialog that allows users to download
     * the APK from the Google Play Store or enable it in the device's system settings.
     */
    private static boolean checkPlayServices(boolean allowUi) {
    	Utils.log(TAG,"checkPlayServices.");
    	// Native code hears the outcome on every call: false for any non-SUCCESS code, true for
    	// SUCCESS.
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ClawActivityCommon.mActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            nativeNotificationGpsChecked(false);
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            	// The resolution dialog appears only for a user-recoverable code with allowUi set.
            	// Its outcome comes back later under PLAY_SERVICES_RESOLUTION_REQUEST, so this
            	// call still returns the cached flag.
            	if (allowUi) {
	            	DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog){
	                    	Utils.log(TAG,"checkPlayServices update cancel.");
	                    }
	                 };
                	GooglePlayServicesUtil.getErrorDialog(resultCode, ClawActivityCommon.mActivity,
                                                        Consts.PLAY_SERVICES_RESOLUTION_REQUEST, onCancel).show();
            	}
                Utils.log(TAG, "This device has GPS - not up to date.");
            } else {
            	Utils.log(TAG, "This device is not supported.");
            }
            // Returns the cached flag, not false. For example, after one earlier success and a
            // current failure, it returns true.
            return isGoogleServicesUpToDate;
        }
        isGoogleServicesUpToDate = true;
        nativeNotificationGpsChecked(true);
        Utils.log(TAG, "This device is supported - all ok");
        return isGoogleServicesUpToDate;
    }
    
    /**
     * onActivityResume() uses this to stop re-checking once a check has passed.
     */
    public boolean isGoogleServicesUpToDate() {
		return isGoogleServicesUpToDate;
	}
	
	/**
	 * Registers the registration receiver once; unregisterReceiver() clears the flag.
	 */
	private static void registerReceiver(){
    	Utils.log(TAG, "registerReceiver");
    	if(!isReceiverRegistered)
    	{
	    	LocalBroadcastManager.getInstance(ClawActivityCommon.mActivity).registerReceiver(mRegistrationBroadcastReceiver,
	                new IntentFilter(Consts.REGISTRATION_COMPLETE));
	    	isReceiverRegistered = true;
    	}
    }

	
    private static void unregisterReceiver(){
    	Utils.log(TAG, "unregisterReceiver");
    	LocalBroadcastManager.getInstance(ClawActivityCommon.mActivity).unregisterReceiver(mRegistrationBroadcastReceiver);
    	// Clearing the flag lets the next resume or enable call register the receiver again.
    	isReceiverRegistered = false;
    }
	
	/**
	 *  Re-registers the receiver and handles an intent launched from a notification.
	 */
	@Override
	public void onActivityResume() {
		Utils.log(TAG, "onActivityResume()");		
		sIsActivityInForegorund = true;
		registerReceiver();
		// The current intent may be the one already seen at create or at an earlier resume.
		// handleIntent() marks it as used, so its launch is reported only once.
		Intent nIntent = ClawActivityCommon.mActivity.getIntent();
		if(nIntent != null)
			if(handleIntent(nIntent))
				StorageUtils.checkForPushReward(ClawActivityCommon.mActivity);
	  	// Re-checks without a dialog on each resume until a check passes, for example after the
	  	// user comes back from updating Play Services.
	  	if(!isGoogleServicesUpToDate())
			checkPlayServices(false);
	}

	@Override
	public void onActivityPause() {
		Utils.log(TAG, "onActivityPause()");
   		// The receiver is held only while the activity is resumed.
   		unregisterReceiver();
		sIsActivityInForegorund = false;
	}

	@Override
	public void onActivityCreate() {
		sIsActivityInForegorund = true;
		Utils.log(TAG, "onActivityCreate()");
		Intent intent = ClawActivityCommon.mActivity.getIntent();
		if(intent != null)
		{
			// Marks the intent as used, so the resume that follows create sends it down
			// handleIntent()'s used branch. That branch only cancels the notification, so on a
			// cold launch native code learns of the launch through isLaunchFromNotification()
			// rather than nativeNotificationLaunch.
			String type = IntentUtils.getStringExtra(intent,Consts.NOTIFICATION_HG_KEY);
			if(type != null)
			{
				sLaunchFromNotification = true;
				sNotificationGroupId = IntentUtils.getStringExtra(intent,Consts.NOTIFICATION_GROUP_ID_KEY);
				intent.putExtra(Consts.INTENT_USED_KEY,true);
				Utils.log(TAG, "onActivityCreate() - launch from notification with GroupId: " + sNotificationGroupId);
				sLastNotificationData = Utils.convertData(intent.getBundleExtra(Consts.NOTIFICATION_JSON_DATA_KEY));
			}
			
		}
		Utils.log(TAG, "onActivityCreate() - check( and save ) for tokens and track ID ");
		// Runs on every create, from a notification or not; each helper stores only what the
		// launching intent carries.
		StorageUtils.checkForPushReward(ClawActivityCommon.mActivity);
		StorageUtils.checkForTrackingIds(ClawActivityCommon.mActivity);
	}

	@Override
	public void onActivityStart() {
		sIsActivityInForegorund = true;
	}

	@Override
	public void onActivityStop() {
		sIsActivityInForegorund = false;
	}

	@Override
	public void onActivityRestart() {
		sIsActivityInForegorund = true;
	}

	@Override
	public void onActivityDestroy() {
		sIsActivityInForegorund = false;
	}

	//Callbacks
	public static void sendNotificationRewardTokenReceivedCallback(){
		// Called by StorageUtils after a reward token from an intent has been stored.
		nativeNotificationRewardTokenReceived();
	}
	public static void sendRegistrationToServer(String token){
		// Forwards the registration token to native code; nothing is stored here.
		nativeSetDeviceToken(token);
	}
	
	public static void sendSilentNotification(String trackingId, String rewardToken, Bundle data) {
    	// Silent path: the tracking id goes to the in-game set, and a reward token is stored and
    	// announced. The data bundle is kept, then a background launch is reported, with "" in
    	// place of a null tracking id.
    	if (trackingId != null) {
    		StorageUtils.storeTrackingIds(ClawActivityCommon.mActivity, trackingId, true);
    	}
    	if (rewardToken != null) {
    		StorageUtils.storeRewardToken(ClawActivityCommon.mActivity, rewardToken);
			nativeNotificationRewardTokenReceived();
    	}
    	sLastNotificationData = Utils.convertData(data);

    	nativeNotificationLaunch((trackingId == null ? "" : trackingId), true);
	}
	
	//private helpers 
	/*
	 * An "hg" extra means this intent was created from a notification.
	 */
	private static boolean handleIntent(Intent intent)
	{
		// There are three outcomes. Without the marker extra it returns false. A fresh marked
		// intent is marked used, its tracking id is saved and a foreground launch is reported,
		// returning true. An already-used one cancels the notification whose id is in its extras
		// and returns false.
		String type = IntentUtils.getStringExtra(intent,Consts.NOTIFICATION_HG_KEY);
		if(type != null)
		{
			Utils.log(TAG, "Coming from clicking a notification intent " + intent.getAction());
			boolean wasUsed = IntentUtils.getBooleanExtra(intent,Consts.INTENT_USED_KEY,false);
			if(!wasUsed)
			{
				// Marking before reporting sends a later resume with the same intent into the
				// already-used branch.
				intent.putExtra(Consts.INTENT_USED_KEY,true);
				// Saves the intent's tracking id into the non-in-game set and returns it, or ""
				// when absent.
				String notificationTrackingId = StorageUtils.checkForTrackingIds(ClawActivityCommon.mActivity);
				Utils.log(TAG, "Notification intent with trackingId " + notificationTrackingId);
		    	
		    	sNotificationGroupId = IntentUtils.getStringExtra(intent,Consts.NOTIFICATION_GROUP_ID_KEY);
				nativeNotificationLaunch(notificationTrackingId, false);
				sLastNotificationData = Utils.convertData(intent.getBundleExtra(Consts.NOTIFICATION_JSON_DATA_KEY));
				return true;
			}
			Utils.log(TAG, "Previously coming from clicking a notification. Intent already Used");
			String idStr = IntentUtils.getStringExtra(intent,Consts.NOTIFICATION_ID_KEY);
            // The String overload parses the id, so a missing or non-numeric id throws here.
            NotificationUtils.cancel(idStr);
		}
		return false;
	}
	
	public static boolean isLaunchFromNotification() {
		return sLaunchFromNotification;
	}

	public static String getNotificationGroupId(){
		// Maps null to "", so callers never receive null.
		if(sNotificationGroupId != null)
			return sNotificationGroupId;
		else
			return "";
	}
	
	public static void setNotificationGroupId(String groupId){
		sNotificationGroupId = groupId;
	}

	public static String getLastNotificationData(){
		// Returns "" rather than null when no notification data is held.
		if(sLastNotificationData != null)
			return sLastNotificationData;
		else
			return "";
	}
	
	public static void resetLastNotificationData(){
		sLastNotificationData = null;
	}
	
	/**
	 * These four are implemented natively; bBackground is true from the silent path and false from
	 * a tapped notification.
	 */
	private static native void nativeNotificationLaunch(String trackingId, boolean bBackground);
	private static native void nativeNotificationRewardTokenReceived();
	private static native void nativeSetDeviceToken(String token);
	private static native void nativeNotificationGpsChecked(boolean hasGoogleServices);
}
