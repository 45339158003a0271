/*
 * Receives the alarm broadcast set up by LocalNotification.schedule() and copies each notification
 * extra into a new intent that starts LocalNotificationService, where the notification is built
 * and posted.
 */
package com.norlania;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class LocalNotificationReciever extends BroadcastReceiver implements LocalNotificationIntentExtras {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, such as a null extras bundle, is printed, and that alarm posts no
        // notification.
        try {
            Bundle bundle = intent.getExtras();
            String title = bundle.getString(EXTRA_TITLE);
            String message = bundle.getString(EXTRA_MESSAGE);
            String sound = bundle.getString(EXTRA_SOUND);
            String layoutPrefix = bundle.getString(EXTRA_LAYOUT_PREFIX);
            String tag = bundle.getString(EXTRA_TAG);
            // Missing id or vibration extras read as 0 and false, the Bundle defaults, while
            // missing strings come through as null.
            int id = bundle.getInt(EXTRA_ID);
            boolean vibrationEnabled = bundle.getBoolean(EXTRA_VIBRATION);
            
            Intent serviceIntent = new Intent(context, LocalNotificationService.class);
            serviceIntent.putExtra(EXTRA_TITLE, title);
            serviceIntent.putExtra(EXTRA_MESSAGE, message);
            serviceIntent.putExtra(EXTRA_SOUND, sound);
            serviceIntent.putExtra(EXTRA_TAG, tag);
            serviceIntent.putExtra(EXTRA_ID, id);
            serviceIntent.putExtra(EXTRA_VIBRATION, vibrationEnabled);
            serviceIntent.putExtra(EXTRA_LAYOUT_PREFIX, layoutPrefix);
            // The service takes a wake lock and builds the notification on a background thread, so
            // onReceive returns right after starting it.
            context.startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
