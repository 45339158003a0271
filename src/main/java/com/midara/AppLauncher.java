/*
 * Checks, through the package manager of the activity held in ClawActivityCommon.mActivity,
 * whether a package is installed, and starts that package's launch activity. launchApp runs the
 * isAppInstalled check first, then posts the start to the UI thread.
 */
package com.midara;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.Nornetia.Android.ClawActivityCommon;

public class AppLauncher 
{
	private final static boolean DEBUG = false;
	private final static String TAG = "AppLauncher";

	private static void log(String message) {
		if(DEBUG) Log.i(TAG, message);
	}

	public static boolean isAppInstalled(String pkgName)
	{
		log("isAppInstalled: " + pkgName);
		Activity activity = ClawActivityCommon.mActivity;	   			
	    PackageManager pm = activity.getPackageManager();
	    try {
	        // Only a thrown NameNotFoundException matters here; the returned info is discarded, so
	        // reaching the next line means the package exists.
	        pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
	        log("App is installed: " + pkgName);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        log("App is not installed: " + pkgName);
	    }
	    return false;
	}
	
	/**
	 * Returns true once the launch is posted to the UI thread, not when the activity starts. A
	 * package without a launcher activity has no launch intent and returns false.
	 */
	public static boolean launchApp(final String pkgName)
	{
		boolean rv = false;
		if (isAppInstalled(pkgName))
		{
			Activity activity = ClawActivityCommon.mActivity;
			
			if (activity != null)
			{			
				final PackageManager pm = activity.getPackageManager();
				final Intent launchIntent = pm.getLaunchIntentForPackage(pkgName);
				Runnable launch = new Runnable() {
			        public void run() {
			        	// Reads ClawActivityCommon.mActivity again when the runnable runs, so it
			        	// uses whatever activity is current at that moment.
			        	ClawActivityCommon.mActivity.startActivity(launchIntent);
			        }
			    };	
				if (launchIntent != null)
				{
					ClawActivityCommon.mActivity.runOnUiThread(launch);
					rv = true;
				}
			}			
		}
		return rv;
	}
}
