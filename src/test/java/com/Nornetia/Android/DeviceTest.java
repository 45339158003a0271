/*
 * Drives ClawRegex, HardwareKey and AppLauncher the way native code calls them, from a game
 * activity launched under Robolectric. Each test first sets device state through shadows:
 * settings, granted or requested permissions, a telephony id, installed packages and their
 * activities. It then checks the returned string, byte array or boolean. The SDK-version test
 * writes a static field and puts it back in a finally block, so a failed assertion cannot leave
 * SDK 19 in place for what runs after it.
 */
package com.Nornetia.Android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.midara.AppLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import support.Game;

/** ClawRegex, HardwareKey and AppLauncher, called as the native game calls them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * The key HardwareKey returns when no device id can be used; the last step of the hardware key
     * test compares against it character for character.
     */
    private static final String DEFAULT_KEY = "cra5umanuJep4EprE3TUxETREdRuV64aP6Wr7cha4ArupHaSw5t7ajEc78YUw584";
    private Activity activity;

    /**
     * Launching through Game before each test gives the classes under test a running activity and
     * context, and the kept activity is what the shadows use to change IDs, permissions and
     * packages.
     */
    @Before
    public void launch() {
        activity = Game.launch().get();
    }

    /**
     * Builds the key the test expects for a given id: the name-based (MD5, version 3) UUID of the
     * id's UTF-8 bytes, in its lowercase dashed string form.
     */
    private static String uuidOf(String id) {
        return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    public void regexReplacesEachCaseInsensitiveMatchFromTheGroupOffsetOn() {
        // The pattern matches regardless of case, and offset 1 keeps the first character of each
        // match: "darn" becomes "d***" and "DARRN" becomes "D****", one mask per replaced
        // character.
        ClawRegex regex = new ClawRegex("dar+n");
        assertEquals("d*** it, D****!", regex.Replace("darn it, DARRN!", 1, '*'));
        byte[] utf8 = "héllo fück".getBytes(StandardCharsets.UTF_8);
        // The byte form works on UTF-8 text: '.' matches the two-byte "ü", yet only one '#'
        // replaces it, so "fück" with offset 1 gives "f###", three masks for three characters, not
        // four bytes.
        assertEquals("héllo f###", new String(new ClawRegex("f.ck").Replace(utf8, 1, '#'), StandardCharsets.UTF_8));
        // from SDK 21 on the font has every emoji: the bytes come back as they are
        byte[] emoji = "a \uD83D\uDE00".getBytes(StandardCharsets.UTF_8);
        // Offset 0 and mask '?' are passed, yet the returned array holds exactly the input bytes.
        assertArrayEquals(emoji, regex.ReplaceEmojis(emoji, 0, '?'));
    }

    @Test
    public void beforeSdk21AMissingEmojiLosesOnlyTheMarksRightAfterIt() {
        // Makes ReplaceEmojis take its path for systems below SDK 21.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            // the test's fonts measure every emoji as missing; each goes whole, and later text keeps its marks
            byte[] text = "\u263A\u0301 \uD83D\uDE00 cafe\u0301".getBytes(StandardCharsets.UTF_8);
            assertEquals("# # cafe\u0301", new String(new ClawRegex("x").ReplaceEmojis(text, 0, '#'), StandardCharsets.UTF_8));
        } finally {
            // Runs even when an assertion above fails, so SDK 19 does not outlast this test.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void hardwareKeyIsTheAndroidIdElseTheTelephonyIdWhenAllowedElseTheDefault() throws Exception {
        // An ordinary ANDROID_ID is used directly: the key is the UUID of "1234abcd".
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd");
        assertEquals(uuidOf("1234abcd"), HardwareKey.Get());

        // HardwareKey does not use this ANDROID_ID; with READ_PHONE_STATE granted it falls back to
        // the telephony device id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        assertEquals(uuidOf("356938035643809"), HardwareKey.Get());
        // With the permission granted but no device id, the key is the UUID of the fixed name
        // "MagicDevice".
        shadowOf(tm).setDeviceId(null);
        assertEquals(uuidOf("MagicDevice"), HardwareKey.Get());

        // HardwareKey reads the permission from this app's own requested list, so renaming that
        // entry makes it fall back to the default key even though the permission stays granted.
        PackageInfo self = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        int phone = Arrays.asList(self.requestedPermissions).indexOf(Manifest.permission.READ_PHONE_STATE);
        self.requestedPermissions[phone] = "revoked";
        assertEquals(DEFAULT_KEY, HardwareKey.Get());
    }

    @Test
    public void appLauncherStartsAnInstalledAppAndRefusesAMissingOne() {
        // Installs a package whose activity has a MAIN/LAUNCHER filter, which gives it a launch
        // intent.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(activity.getPackageManager()).installPackage(other);
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);

        assertTrue(AppLauncher.isAppInstalled("com.example.other"));
        assertTrue(AppLauncher.launchApp("com.example.other"));
        // Idling the main looper runs any start that launchApp posted, before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        assertFalse(AppLauncher.isAppInstalled("com.example.missing"));
        assertFalse(AppLauncher.launchApp("com.example.missing"));

        // A package with no launcher activity counts as installed, but launchApp returns false and
        // nothing is started.
        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.service";
        shadowOf(activity.getPackageManager()).installPackage(service);
        assertTrue(AppLauncher.isAppInstalled("com.example.service"));
        assertFalse(AppLauncher.launchApp("com.example.service"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
