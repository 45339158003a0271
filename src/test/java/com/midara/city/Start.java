/*
 * Runs the app once the way Android's launcher does. It looks up the package's launch intent,
 * loads the named activity class by reflection, and builds it with that intent. It then drives the
 * activity from create through visible and back to destroy. Afterwards it prints the launcher
 * class, the class that ran, the AppsFlyer key and each recorded native callback, so the output
 * shows start-up as a whole without asserting anything.
 */
package com.midara.city;

import android.app.Application;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;

import nativegame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): launches the app as Android's launcher does, through its MAIN/LAUNCHER
 * activity from create to destroy, with the native game stand-in loaded, and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher activity: " + launcher.getComponent().getClassName());
        // The cast cannot be checked, because the class name is only known at run time.
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Activity> activity =
                (Class<? extends android.app.Activity>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(activity, launcher);
        controller.create().start().resume().visible();
        System.out.println("running: " + controller.get().getClass().getName());
        controller.pause().stop().destroy();
        System.out.println("AppsFlyer launch report key: " + AppsFlyerLib.getInstance().devKey);
        System.out.println("native callbacks:");
        // CALLS holds every native callback recorded during this run, in the order they happened.
        for (NativeGame.Call call : NativeGame.CALLS) {
            System.out.println("  " + call);
        }
    }
}
