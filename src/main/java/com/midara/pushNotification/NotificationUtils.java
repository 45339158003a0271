/*
 * Cancels posted notifications through the system NotificationManager, taken from the current
 * ClawActivityCommon activity. A call can cancel all of them, one by numeric id, one by an id
 * given as decimal text, or one by tag plus id.
 */
package com.midara.pushNotification;

import android.app.NotificationManager;
import android.content.Context;

import com.Nornetia.Android.ClawActivityCommon;

public class NotificationUtils {
	
	private static final String TAG = "NotificationUtils";

	public static void cancelAll(){
		Utils.log(TAG, "cancel all notifications");
		NotificationManager nMan = (NotificationManager) ClawActivityCommon.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
	    nMan.cancelAll();
	}
	
	public static void cancel(int id){
		NotificationManager nMan = (NotificationManager) ClawActivityCommon.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		Utils.log(TAG, "cancel notification id " + Integer.toString(id));
	    nMan.cancel(id);
	}
	
	public static void cancel(String id){
		// Integer.parseInt throws NumberFormatException for null or non-numeric text: "12" cancels
		// id 12, but "abc" throws.
		int idInt = Integer.parseInt(id);
		cancel(idInt);
	}

	public static void cancel(String tag, int id){
		NotificationManager nMan = (NotificationManager) ClawActivityCommon.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		Utils.log(TAG, "cancel notification with tag: " + tag + " and id: " + Integer.toString(id));
	    nMan.cancel(tag, id);
	}


}
