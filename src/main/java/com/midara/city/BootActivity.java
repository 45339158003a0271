/*
 * Loads the native libraries, then on creation registers the write-storage permission, reports the
 * launch to AppsFlyer and starts ER crash reporting before checking runtime permissions. Missing
 * permissions are tracked as a bitmask where bit i stands for mPermissionId[i]. The same mask is
 * sent as the request code, so onRequestPermissionsResult can map the results back to bits. Each
 * path ends in a native call, either requestPermissionsResult with the granted mask or
 * showPermissionsRationale. retryRequestPermissions may send the user to app settings, and
 * onResume then rechecks because mPermissionsCheckPending is set.
 */
package com.midara.city;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.ClawActivityCommon;
import com.soltenia.er.ER;
import com.norlania.appsflyer.AppsFlyer;

import java.util.ArrayList;

public class BootActivity extends ClawActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	static {
        // gnustl_shared is the NDK shared C++ runtime and is loaded ahead of ClawApp so it is
        // present when ClawApp's native code is linked.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("ClawApp");
      }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// This must be filled before the check loop below, otherwise mPermissionId holds only
		// nulls.
		mPermissionId[PERM_WRITE_EXTERNAL] = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		ClawActivityCommon.SetSimulateUserOrientation(ClawActivityCommon.Orientation.USER_LANDSCAPE);
		AppsFlyer.reportLaunch(getApplication(), getAppsflyerKey());
		super.onCreate(savedInstanceState);

		// Init ER
		Log.i(getClass().getName(), "initializing ER crash reporting");
		ER.init(ClawActivityCommon.mActivity);

		// Below API 23 permissions are granted at install, so -1 (all bits set) reports every
		// permission as granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// all bits set: every permission granted
			requestPermissionsResult(this, -1, false);
		} else {
			SharedPreferences prefs = getSharedPreferences("com.midara.city.prefs", Context.MODE_PRIVATE);
			// The key is missing on first launch, so the default true sends every missing
			// permission to the rationale path once.
			boolean firstRun = prefs.getBoolean("firstRun", true);
			int permissionsAskRationale = 0;
			for (int i = 0; i < PERM_NUM; i++) {
				if (ContextCompat.checkSelfPermission(this, mPermissionId[i]) != PackageManager.PERMISSION_GRANTED) {
					// With only PERM_WRITE_EXTERNAL (index 0) missing, the mask becomes 1.
					mMissingPermissions |= 1 << i;
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, mPermissionId[i]) || firstRun) {
						permissionsAskRationale |= 1 << i;
					}
				}
			}

			// The rationale takes precedence over a direct request, and the native side decides
			// what follows.
			if (permissionsAskRationale != 0) {
				showPermissionsRationale(this, permissionsAskRationale);
			} else if (mMissingPermissions != 0) {
				requestPermissions(mMissingPermissions);
			} else {
				requestPermissionsResult(this, -1, false);
			}

			if (firstRun) {
				prefs.edit().putBoolean("firstRun", false).commit();
			}
		}

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Dispose ER
		Log.i(getClass().getName(), "disposing ER crash reporting");
		ER.dispose();
	}

	@Override
	public void onRequestPermissionsResult(int requested, String[] permissions, int[] result) {
		// An empty result means the request was interrupted, so nothing can be mapped back.
		if (result.length > 0) {
			// j advances only on requested bits, matching the ascending order in which
			// requestPermissions builds its list; for requested = 1, bit 0 reads result[0].
			for (int i = 0, j = 0; i < PERM_NUM; i++) {
				if ((requested & (1 << i)) != 0) {
					if (result[j] == PackageManager.PERMISSION_GRANTED) {
						mMissingPermissions &= ~(1 << i);
					}
					j++;
				}
			}

			boolean permissionsAskRationale = false;
			if (mMissingPermissions != 0) {
				SharedPreferences prefs = getSharedPreferences("com.midara.city.prefs", Context.MODE_PRIVATE);
				// Only the first denial is flagged for a rationale, and the flag is then cleared
				// for good.
				permissionsAskRationale = prefs.getBoolean("firstPermissionsDeny", true);
				if (permissionsAskRationale) {
					prefs.edit().putBoolean("firstPermissionsDeny", false).commit();
				}
			}

			// Inverting the missing mask sets every granted bit; bits beyond PERM_NUM are also 1.
			requestPermissionsResult(this, ~mMissingPermissions, permissionsAskRationale);
		} else {
			// Request interrupted, re-request
			requestPermissions(requested);
		}

	}

	public void requestPermissions(int requested) {
		// Masking drops permissions that are already granted, so the request code always matches
		// the list sent.
		requested &= mMissingPermissions;
		ArrayList<String> permissions = new ArrayList<String>();
		for (int i = 0; i < PERM_NUM; i++) {
			if ((requested & (1 << i)) != 0) {
				permissions.add(mPermissionId[i]);
			}
		}
		ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), requested);
	}

	void retryRequestPermissions(int requested) {
		requested &= mMissingPermissions;
		boolean canRequest = true;
		for (int i = 0; i < PERM_NUM; i++) {
			// If any requested permission returns false here, a dialog is not asked for and app
			// settings are opened instead.
			if ((requested & (1 << i)) != 0
				&& !ActivityCompat.shouldShowRequestPermissionRationale(this, mPermissionId[i])) {
				canRequest = false;
				break;
			}
		}
		if (canRequest) {
			requestPermissions(requested);
		} else {
            // This makes onResume recheck the permissions when the user returns from settings.
            mPermissionsCheckPending = true;
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mPermissionsCheckPending) {
            mPermissionsCheckPending = false;
            // The mask is rebuilt from scratch, since the user may have granted or revoked
            // permissions in settings.
            mMissingPermissions = 0;
            for (int i = 0; i < PERM_NUM; i++) {
                if (ContextCompat.checkSelfPermission(this, mPermissionId[i]) != PackageManager.PERMISSION_GRANTED) {
                    mMissingPermissions |= 1 << i;
                }
            }
            requestPermissionsResult(this, ~mMissingPermissions, false);
        }
    }

	private static native String getAppsflyerKey();
	private static native void requestPermissionsResult(BootActivity activity, int granted, boolean permissionsAskRationale);
	private static native void showPermissionsRationale(BootActivity activity, int permissionsAskRationale);

	private static final int PERM_WRITE_EXTERNAL = 0;
	private static final int PERM_NUM = 1;
	private int mMissingPermissions = 0;
	private String[] mPermissionId = new String[PERM_NUM];
	private boolean mPermissionsCheckPending = false;

}
