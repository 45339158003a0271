package com.Nornetia.Android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

/**
 * Use this class to get a fairly unique device hardware key.
 * It tries two methods, in order of preference:
 * 1) Use the android ID (generated on first boot)
 * 2) Use the Telephony Service (needs android.permission.READ_PHONE_STATE)
 *
 */
public class HardwareKey
{

    /**
     * use this to generate the "hardware" (actually a combination of software and hardware) unique ID
     * Returns a constant default key if neither the android ID nor the TelephonyManager can be used.
     *
     * @return the UUID string of the device ID, or the constant default key
     */
    public static String Get()
    {
        String defaultKey = "cra5umanuJep4EprE3TUxETREdRuV64aP6Wr7cha4ArupHaSw5t7ajEc78YUw584";
        String theKey = defaultKey;
        UUID deviceUuid = null;

        String ANDROID_ID =
            Settings.Secure.getString(ClawActivityCommon.mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        /*
         * ANDROID_ID "9774d56d682e549c" is treated as invalid
         */
        try
        {
            if (ANDROID_ID != null && !"9774d56d682e549c".equals(ANDROID_ID))
            {
                Log.d(HardwareKey.class.getName(), "Android ID is a valid id.  using ANDROID_ID: "  + ANDROID_ID);
                deviceUuid = UUID.nameUUIDFromBytes(ANDROID_ID.getBytes("utf8"));
            }
            else
            {
                // fall back to the telephony device ID if the permission is granted
                Context c = ClawActivityCommon.mActivity.getApplicationContext();
                if (c.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE, c.getPackageName())
                        != PackageManager.PERMISSION_GRANTED )
                {
                    // permission is not granted so do not attempt to get Telephony Device ID
                }
                else
                {
                    TelephonyManager tm = (TelephonyManager) ClawActivityCommon.mActivity.getSystemService(Context.TELEPHONY_SERVICE);
                    final String tmDevice = tm.getDeviceId();
                    if (tmDevice == null)
                    {
                        final String tmSerial = "MagicDevice";
                        Log.d(HardwareKey.class.getName(), "Telephony Device ID is NOT a valid id. using dummy ID: "  + tmSerial);
                        deviceUuid = UUID.nameUUIDFromBytes(tmSerial.getBytes("utf8"));
                    }
                    else
                    {
                        Log.d(HardwareKey.class.getName(), "Telephony Device ID is a valid id. using telephony device ID: "  + tmDevice);
                        deviceUuid = UUID.nameUUIDFromBytes(tmDevice.getBytes("utf8"));
                    }
                }

            }
        } catch (Exception e)
        {
            Log.e(HardwareKey.class.getName(), e.getMessage(), e);
        }

        if (deviceUuid != null)
        {
            theKey = deviceUuid.toString();
        }
        else
        {
            theKey = defaultKey;
            Log.d(HardwareKey.class.getName(), "no valid ID found - using default key: "  + defaultKey);
        }
        return theKey;
    }
}
