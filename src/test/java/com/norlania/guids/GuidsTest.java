/*
 * Robolectric tests of the device and advertiser id queries. Both results reach native code
 * through notify calls. The device id falls back from Settings.Secure ANDROID_ID to the System
 * setting "android_id", and then to the constant "MagicDevice", with an empty string counting as
 * missing. The advertiser id is reported only when Play services are present.
 */
package com.norlania.guids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import nativegame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Game;
import support.PlayServices;

@RunWith(RobolectricTestRunner.class)
public class GuidsTest {
    @Test
    public void deviceIdIsTheAndroidIdElseTheSystemSettingElseAPlaceholder() throws Exception {
        Activity activity = Game.launch().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        Guids.queryDeviceId();
        assertEquals("a1b2", Game.awaitCallNow("notifyDeviceUidChanged")[0]);

        // Emptying the secure id makes the query fall through to the System setting.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        Settings.System.putString(activity.getContentResolver(), "android_id", "c3d4");
        Guids.queryDeviceId();
        assertEquals("c3d4", Game.awaitCallNow("notifyDeviceUidChanged")[0]);

        Settings.System.putString(activity.getContentResolver(), "android_id", "");
        Guids.queryDeviceId();
        assertEquals("MagicDevice", Game.awaitCallNow("notifyDeviceUidChanged")[0]);
    }

    @Test
    public void advertiserIdComesFromPlayServicesAndNothingIsSentWithoutThem() throws Exception {
        Activity activity = Game.launch().get();
        Guids.queryAdvertiserId();
        // The sleep and the await give any background report time to arrive, so the empty check
        // that follows can fail if one is sent.
        Thread.sleep(300);
        Game.await(() -> true);
        assertTrue(NativeGame.calls("notifyAdvertiserUidChanged").isEmpty());

        PlayServices.install();
        Guids.queryAdvertiserId();
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), Game.awaitCall("notifyAdvertiserUidChanged")[0]);
    }
}
