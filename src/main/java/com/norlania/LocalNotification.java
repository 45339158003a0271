/*
 * Schedules, cancels and clears local notifications through AlarmManager. schedule() packs the
 * notification content into an Intent for LocalNotificationReciever and registers it as a
 * broadcast PendingIntent; when the alarm fires, that receiver passes the extras on to
 * LocalNotificationService, which posts the notification. The (tag, id) pair identifies a
 * notification throughout: it is the NotificationManager key and, hashed into one int, the
 * PendingIntent request code, so cancel() must get the same pair that schedule() got.
 */
package com.norlania;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.Nornetia.Android.ClawActivityCommon;

import norlania.Utility;

import java.util.Calendar;

public class LocalNotification implements LocalNotificationIntentExtras {
    
    private native static void setEnabled(boolean enabled);
    
    public static void schedule(
            final String title,
            final String message,
            final String sound,
            final int delay,
            final String tag,
            final int id,
            final int repeat,
            final boolean vibrationEnabled,
            final String layoutPrefix) {
        
        // delay is in seconds from now; for example, a delay of 60 sets the trigger one minute
        // after the current wall-clock time.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, delay);
        
        Intent intent = new Intent(ClawActivityCommon.mActivity, LocalNotificationReciever.class);
        intent.putExtra(EXTRA_TITLE,title);
        intent.putExtra(EXTRA_MESSAGE,message);
        intent.putExtra(EXTRA_SOUND,sound);
        intent.putExtra(EXTRA_TAG, tag);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_VIBRATION, vibrationEnabled);
        intent.putExtra(EXTRA_LAYOUT_PREFIX, layoutPrefix);
        
        // Folds the tag's hash and the id into one request code that selects this pair's
        // PendingIntent; with FLAG_UPDATE_CURRENT, scheduling the same pair again updates its
        // extras, and AlarmManager replaces the earlier alarm for that PendingIntent instead of
        // adding a second one.
        int hash = Utility.SzudzikPairing(Utility.JenkinsHash(tag), id);
        PendingIntent sender = PendingIntent.getBroadcast(ClawActivityCommon.mActivity, hash, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager am = (AlarmManager) ClawActivityCommon.mActivity.getSystemService(Context.ALARM_SERVICE);
        // repeat is an interval in seconds; multiplying by 1000L does the arithmetic in long, so
        // 3600 becomes 3,600,000 ms and very large intervals cannot overflow int. RTC_WAKEUP wakes
        // the device at the wall-clock trigger time.
        if (repeat > 0) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), repeat * 1000L, sender);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
        }
    }
    
    public static void cancel(
            final String tag,
            final int id) {
        
        // Removes a notification that is already shown, then cancels the pending alarm for the
        // same pair.
        NotificationManager nm = (NotificationManager) ClawActivityCommon.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(tag, id);
        
        Intent intent = new Intent(ClawActivityCommon.mActivity, LocalNotificationReciever.class);
        // Must use the same request code as schedule() so the alarm's PendingIntent matches.
        PendingIntent sender = PendingIntent.getBroadcast(ClawActivityCommon.mActivity, Utility.SzudzikPairing(Utility.JenkinsHash(tag), id), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ClawActivityCommon.mActivity.getSystemService(Context.ALARM_SERVICE);
        // Intent matching ignores extras, so this bare intent with the same component and request
        // code still matches the scheduled alarm.
        am.cancel(sender);
    }
    
    /**
     * Removes every notification this app has posted; pending alarms stay scheduled and will still
     * post later.
     */
    public static void clearDelivered() {
        NotificationManager nm = (NotificationManager) ClawActivityCommon.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }
}
