/*
 * Shows a modal dialog with a title, a message, one positive button and an optional negative
 * button, then reports the tapped button to native code. show() may be called from any thread: it
 * builds the dialog inside a Runnable posted to the shared activity's UI thread, and each click
 * listener passes a button index and the caller's callback object to the native onButton.
 */
package com.norlania;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.Nornetia.Android.ClawActivityCommon;

public class AlertBox {
    
    /**
     * Implemented in native code; it receives 0 for the positive button and 1 for the negative
     * one, along with the callback given to show().
     */
    private static native void onButton(int button, AlertBoxCallback callback);
    
    public static void show(
            final String title,
            final String message,
            final String positiveButton,
            final String negativeButton,
            final AlertBoxCallback callback,
            final boolean cancelable) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;
                // Devices below API 14 get the default dialog theme; newer ones use the device
                // default dark theme.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    builder = new AlertDialog.Builder(ClawActivityCommon.mActivity);
                } else {
                    builder = new AlertDialog.Builder(ClawActivityCommon.mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                }
                
                builder.setTitle(title);
                builder.setMessage(message);
                // When cancelable is true and the user cancels the dialog, neither listener runs,
                // so native code gets no onButton call.
                builder.setCancelable(cancelable);
                
                builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onButton(0, callback);
                    }
                });
                
                // An empty negativeButton string gives a single-button dialog; the string must not
                // be null, since length() is called on it.
                if (negativeButton.length() > 0) {
                    builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            onButton(1, callback);
                        }
                    });
                }
                
                builder.create().show();
            }
        };
        ClawActivityCommon.mActivity.runOnUiThread(runnable);
    }
}
