/*
 * Checks BootActivity's start-up and its storage-permission flow as native code sees it, through
 * the calls NativeGame records. A first launch asks native to show a rationale. A later launch,
 * marked by firstRun=false in the game's preferences, requests the permission at once. When the
 * system would not ask, a retry opens the app's settings page, and the result is reported on
 * resume. Each outcome reaches native as requestPermissionsResult with the activity, a result code
 * and a flag.
 */
package com.midara.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.Nornetia.Android.ClawActivityCommon;
import com.appsflyer.AppsFlyerLib;

import nativegame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import support.Game;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {
    /**
     * The one permission the boot flow requests in these tests.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Stores firstRun=false before launch, so BootActivity takes the later-launch path instead of
     * showing the rationale.
     */
    private static void laterRun() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.midara.city.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("firstRun", false).commit();
    }

    /**
     * Arguments of the latest recorded native call with this name, as a list so they can be
     * compared with equals.
     */
    private static List<Object> last(String name) {
        return Arrays.asList(Game.awaitCallNow(name));
    }

    @Test
    public void firstLaunchShowsTheRationaleAndADenialIsReportedWithTheRationaleOnce() {
        ActivityController<BootActivity> c = Game.launch();
        BootActivity activity = c.get();

        // Creating the activity also registers it as the shared activity, fixes the orientation to
        // user landscape, sets AppsFlyer's key and installs ER's handler for uncaught exceptions.
        assertSame(activity, ClawActivityCommon.mActivity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("devkey-stand-in", AppsFlyerLib.getInstance().devKey);
        assertEquals("com.soltenia.er.ER$ERImpl", Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        // On a first run native is asked for its rationale, with the activity and request code 1.
        assertEquals(Arrays.asList(activity, 1), last("showPermissionsRationale"));

        // after its rationale the game retries, and the system still asks; the user says no twice
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // With the system still willing to ask, the retry makes a real request for storage.
        activity.retryRequestPermissions(1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // A denial is reported as ~1, which is -2. The flag is true on the first denial and false
        // on the second, although the system would still show a rationale.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals(Arrays.asList(activity, ~1, true), last("requestPermissionsResult"));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals(Arrays.asList(activity, ~1, false), last("requestPermissionsResult"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A grant is reported as -1, not as a value derived from code 1, and the flag is false.
        assertEquals(Arrays.asList(activity, -1, false), last("requestPermissionsResult"));

        // Tearing the activity down calls native cleanup exactly once.
        c.pause().stop().destroy();
        assertEquals(1, NativeGame.calls("cleanup").size());
    }

    @Test
    public void laterLaunchRequestsTheMissingPermissionAndAGrantedOneIsReportedAtOnce() {
        // A later run skips the rationale and requests storage straight away.
        laterRun();
        BootActivity activity = Game.launch().get();
        assertTrue(NativeGame.calls("showPermissionsRationale").isEmpty());
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // A new launch with the permission already granted reports -1 at once, without making a
        // request.
        Game.launch();
        assertEquals(-1, last("requestPermissionsResult").get(1));
    }

    @Test
    public void retryOpensTheAppSettingsWhenTheSystemWillNotAskAndResumeReportsTheOutcome() {
        laterRun();
        ActivityController<BootActivity> c = Game.launch();
        BootActivity activity = c.get();
        // Drains what launch started, so the next read sees only what the retry starts.
        shadowOf(activity).getNextStartedActivity();

        // Nothing here marks storage as one the system would explain, so the retry opens this
        // app's details settings instead of requesting.
        activity.retryRequestPermissions(1);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.midara.city", settings.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Coming back from settings, pause then resume checks the permission again and reports the
        // grant as -1.
        c.pause().resume();
        assertEquals(Arrays.asList(activity, -1, false), last("requestPermissionsResult"));
    }
}
