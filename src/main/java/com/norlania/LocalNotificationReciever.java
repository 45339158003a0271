package com.norlania;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the alarm broadcast and forwards all its extras unchanged to LocalNotificationService,
 * which builds the notification.
 */
public class LocalNotificationReciever extends BroadcastReceiver implements LocalNotificationIntentExtras {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, such as a null extras bundle, is printed, and that alarm posts no
        // notification.
        try {
            Bundle bundle = intent.getExtras();
            String title = bundle.getString("local-notification-title");
            String message = bundle.getString("local-notification-message");
            String sound = bundle.getString("local-notification-sound");
            String layoutPrefix = bundle.getString("local-notification-layout-prefix");
            String tag = bundle.getString("local-notification-tag");
            int id = bundle.getInt("local-notification-id");
            boolean vibrationEnabled = bundle.getBoolean("local-notification-vibration");
            
            Intent serviceIntent = new Intent(context, LocalNotificationService.class);
            serviceIntent.putExtra("local-notification-title", title);
            serviceIntent.putExtra("local-notification-message", message);
            serviceIntent.putExtra("local-notification-sound", sound);
            serviceIntent.putExtra("local-notification-tag", tag);
            serviceIntent.putExtra("local-notification-id", id);
            serviceIntent.putExtra("local-notification-vibration", vibrationEnabled);
            serviceIntent.putExtra("local-notification-layout-prefix", layoutPrefix);
            context.startService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
