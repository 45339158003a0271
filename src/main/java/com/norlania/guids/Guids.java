package com.norlania.guids;

import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.Nornetia.Android.ClawActivityCommon;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class Guids
{
    private static final boolean DEBUG = true;
    private static final String TAG = "Guids";

    /**
     * Retrieve the Android secure ID and pass it to native code.
     * Falls back to the system setting, then to a fixed placeholder.
     */
    public static void queryDeviceId() {
        // ANDROID_ID can come back null or empty, so the system setting is tried next and then the
        // fixed placeholder; native code always receives exactly one non-empty value.
        String deviceID = Settings.Secure.getString(ClawActivityCommon.mActivity.getContentResolver(),  Settings.Secure.ANDROID_ID);
        if (deviceID == null || deviceID.length() == 0)
        {
            deviceID = Settings.System.getString(ClawActivityCommon.mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceID == null || deviceID.length() == 0)
            {
                deviceID = "MagicDevice";
                notifyDeviceUidChanged(deviceID);
                return;
            }
        }
        notifyDeviceUidChanged(deviceID);
    }

    /**
     * Retrieve the advertising ID in the background and pass it to native code.
     */
    public static void queryAdvertiserId() {
        // AsyncTask.execute() has to be called from the UI thread, so the task is started from a
        // posted runnable.
        ClawActivityCommon.mActivity.runOnUiThread(new Runnable(){
            public void run(){
                new GetAdvertId().execute();
            }
        });
    }

    private static class GetAdvertId extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // getAdvertisingIdInfo blocks and must not run on the main thread, which is why it
                // sits in doInBackground.
                notifyAdvertiserUidChanged(AdvertisingIdClient.getAdvertisingIdInfo(ClawActivityCommon.mActivity).getId());
            }
            catch (GooglePlayServicesRepairableException ex) {
                log(ex.getMessage());
            } catch (GooglePlayServicesNotAvailableException ex) {
                log(ex.getMessage());
            } catch (IOException ex) {
                log(ex.getMessage());
            }
            return null;
        }
    }

    /**
     * Notifies native code of the device ID.
     *
     */
    private static native void notifyDeviceUidChanged(String deviceId);

    /**
     * Notifies native code of the advertiser ID.
     *
     */
    private static native void notifyAdvertiserUidChanged(String advertiserId);


    private static void log(String msg) {
        // DEBUG is a constant true, so every message is logged.
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

}
