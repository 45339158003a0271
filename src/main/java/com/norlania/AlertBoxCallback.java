package com.norlania;

/**
 * The native side's handle for one AlertBox: AlertBox.show receives it and hands it back, untouched,
 * with the pressed button.
 */
public class AlertBoxCallback {
    public final long mNativeHandle;

    public AlertBoxCallback(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }
}
