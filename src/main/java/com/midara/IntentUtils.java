/*
 * Reads string and boolean extras from an Intent without letting a broken extras bundle throw. On
 * failure the string read yields null and the boolean read yields the caller's default.
 */
package com.midara;

import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.util.Log;

public class IntentUtils 
{
	private final static boolean DEBUG = false;
	private final static String TAG = "IntentUtils";

	public static String getStringExtra(Intent intent, String extra)
	{ 
		String rv = null;
		// BadParcelableException is itself a RuntimeException, so its handler has to come before
		// the general one.
		try {
			rv = intent.getStringExtra(extra);
		}
		catch (BadParcelableException e) 
		{ 
            Log("Couldn't get string extra: malformed intent.");
            // Drops all extras so later reads on this intent no longer hit the same malformed
            // parcel.
            intent.replaceExtras((Bundle)null);
	    }
		catch (RuntimeException e)
		{
			Log("Couldn't get string extra.");
		}
		return rv;
	}
	
	public static boolean getBooleanExtra(Intent intent, String extra, boolean defaultValue)
	{ 
		boolean rv = defaultValue;
		try {
			rv = intent.getBooleanExtra(extra, defaultValue);
		}
		catch (BadParcelableException e) 
		{ 
            Log("Couldn't get boolean extra: malformed intent.");
            intent.replaceExtras((Bundle)null);
	    }
		catch (RuntimeException e)
		{
			Log("Couldn't get boolean extra.");
		}
		return rv;
	}
	
	private static void Log(String s) {
		if (DEBUG) Log.i(TAG, s);
	}

}
