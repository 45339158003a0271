/*
 * Robolectric test of the native-facing alert box. It checks that AlertBox.show builds a dialog
 * with the given title and message, and that the pressed button reaches native code as "onButton"
 * with an index and the callback that was passed in. The negative button maps to 1 and the
 * positive button to 0. An empty negative label leaves only one visible button.
 */
package com.norlania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import support.Game;

@RunWith(RobolectricTestRunner.class)
public class AlertBoxTest {
    /**
     * Idles the main looper before reading the latest dialog so that queued main-thread work has
     * run. It also asserts the dialog is showing with the fixed title and message.
     */
    private static AlertDialog show(String negative, AlertBoxCallback callback) {
        AlertBox.show("Quit?", "Progress is saved.", "Yes", negative, callback, true);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Quit?", shadowOf(dialog).getTitle().toString());
        assertEquals("Progress is saved.", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void thePressedButtonGoesToNativeWithTheCallback() throws Exception {
        Game.launch();
        AlertBoxCallback callback = new AlertBoxCallback(42);
        AlertDialog two = show("No", callback);
        two.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] {1, callback}, Game.awaitCallNow("onButton"));

        AlertDialog one = show("", callback);
        // An empty negative label hides that button (GONE) instead of showing a blank one.
        assertEquals(View.GONE, one.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        one.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] {0, callback}, Game.awaitCallNow("onButton"));
    }
}
