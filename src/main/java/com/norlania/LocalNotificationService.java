/*
 * Builds and posts a notification from the extras that LocalNotificationReciever passes in.
 * onStartCommand hands the intent to handleIntent, which stores the application context and
 * vibration flag in statics, acquires a partial wake lock and, if the background-data setting
 * allows, starts a PollTask. The task builds the notification off the main thread, posts it under
 * the (tag, id) pair, and in onPostExecute stops the service; onDestroy then releases the wake
 * lock. The notification uses the small icon "sb_ico", an optional custom layout chosen by the
 * layout prefix, and a custom sound when one is named.
 */
package com.norlania;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.Calendar;

public class LocalNotificationService extends Service implements LocalNotificationIntentExtras {
    
    /**
     * Application context set on each start and read by PollTask on its worker thread; it is null
     * until the service has been started once.
     */
    public static Context mContext;
    
    /**
     * Overwritten on every start; PollTask uses the copy in its parameters, not this field.
     */
    static boolean mVibrationEnabled = true;
    
    private PowerManager.WakeLock mWakeLock;
    
    /**
     * Immutable copy of one request's extras, so a running task's data stays fixed if another
     * start arrives meanwhile.
     */
    private class PollTaskParams {
        public final String tag;
        public final int id;
        public final String title;
        public final String message;
        public final String sound;
        public final String layoutPrefix;
        public final boolean vibrationEnabled;
        
        public PollTaskParams(String t, int i, String ti, String m, String s, String l, boolean v) {
            tag = t;
            id = i;
            title = ti;
            message = m;
            sound = s;
            layoutPrefix = l;
            vibrationEnabled = v;
        }
    }
    
    /**
     * Builds and posts one notification in doInBackground, then stops the service on the main
     * thread.
     */
    private class PollTask extends AsyncTask<PollTaskParams, Void, Void> {
        @Override
        protected Void doInBackground(PollTaskParams... params) {
            PollTaskParams p = params[0];
            PackageManager pm = mContext.getPackageManager();
            // Tapping the notification launches the app's launch activity; request code 0 with
            // FLAG_UPDATE_CURRENT means every notification shares one content PendingIntent.
            Intent notificationIntent = pm.getLaunchIntentForPackage(mContext.getPackageName());
            
            // Lights are always in the defaults, vibration only when enabled, and the system sound
            // only when no custom sound was named; for example, vibration on and a null sound give
            // LIGHTS|VIBRATE|SOUND.
            int defaults = Notification.DEFAULT_LIGHTS;
            if (p.vibrationEnabled) {
                defaults = defaults | Notification.DEFAULT_VIBRATE;
            }
            if (null == p.sound) {
                defaults = defaults | Notification.DEFAULT_SOUND;
            }
            
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                    .setWhen(Calendar.getInstance().getTimeInMillis())
                    .setContentText(p.message)
                    .setContentTitle(p.title)
                    .setContentIntent(PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setAutoCancel(true)
                    .setTicker(p.title)
                    .setDefaults(defaults);

            // Looks up the drawable "sb_ico" by name; getIdentifier returns 0 if the app has no
            // such resource.
            int smallIconResourceId = mContext.getResources().getIdentifier("sb_ico", "drawable", mContext.getPackageName());
            notificationBuilder.setSmallIcon(smallIconResourceId);
            
            Notification notification = notificationBuilder.build();
            if (null != p.sound) {
                notification.sound = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + p.sound);
            }
            if (!p.vibrationEnabled) {
                // Without vibration, DEFAULT_VIBRATE was left out of the defaults and the
                // notification's own vibrate pattern is set to the single value -1.
                notification.vibrate = new long[]{-1};
            }
            
            // The custom layout is optional: for the prefix "game" the code looks for the layout
            // game_notification and the view ids game_notification_icon, game_notification_title
            // and game_notification_message; if the layout is absent, the standard notification
            // view stays.
            int layout = mContext.getResources().getIdentifier(p.layoutPrefix + "_notification", "layout", mContext.getPackageName());
            if (layout != 0) {
                
                int iconId = mContext.getResources().getIdentifier(p.layoutPrefix + "_notification_icon", "id", mContext.getPackageName());
                int titleId = mContext.getResources().getIdentifier(p.layoutPrefix + "_notification_title", "id", mContext.getPackageName());
                int messageId = mContext.getResources().getIdentifier(p.layoutPrefix + "_notification_message", "id", mContext.getPackageName());
                
                // The image in the custom layout is the drawable named "icon", not the small
                // status-bar icon.
                int iconResourceId = mContext.getResources().getIdentifier("icon", "drawable", mContext.getPackageName());
                
                RemoteViews contentView = new RemoteViews(getPackageName(), layout);
                contentView.setImageViewResource(iconId, iconResourceId);
                contentView.setTextViewText(titleId, p.title);
                contentView.setTextViewText(messageId, p.message);
                
                int bgId =  mContext.getResources().getIdentifier("notification_bg", "drawable", mContext.getPackageName());
                // The background and right-side images are set only when their drawables exist,
                // and only then are the matching view ids looked up.
                if (bgId != 0) {
                    int viewid = mContext.getResources().getIdentifier(p.layoutPrefix + "_notification_bg", "id", mContext.getPackageName());
                    contentView.setImageViewResource(viewid, bgId);
                }
                int rightIconId = mContext.getResources().getIdentifier("notification_right_icon", "drawable", mContext.getPackageName());
                if (rightIconId != 0) {
                    int viewid = mContext.getResources().getIdentifier(p.layoutPrefix + "_notification_right_icon", "id", mContext.getPackageName());
                    contentView.setImageViewResource(viewid, rightIconId);
                }
                
                notification.contentView = contentView;
            }
            
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with the same tag and id as an earlier notification replaces it;
            // LocalNotification.cancel() removes it by the same pair.
            notificationManager.notify(p.tag, p.id, notification);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the post; stopping leads to onDestroy, which releases
            // the wake lock.
            stopSelf();
        }
    }
    
    /**
     * Stores the vibration flag and context in statics; PollTask reads the context from its
     * background thread and gets the flag with its parameters.
     */
    private void handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        String tag = bundle.getString(EXTRA_TAG);
        int id = bundle.getInt(EXTRA_ID);
        String title = bundle.getString(EXTRA_TITLE);
        String message = bundle.getString(EXTRA_MESSAGE);
        String sound = bundle.getString(EXTRA_SOUND);
        String layoutPrefix = bundle.getString(EXTRA_LAYOUT_PREFIX);
        mVibrationEnabled = bundle.getBoolean(EXTRA_VIBRATION);
        mContext = getApplicationContext();
        
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU awake until onDestroy releases the lock, so the background task can finish
        // while the screen is off. A later start replaces the lock, so the earlier one is released.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocalNotification");
        mWakeLock.acquire();
        
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With background data disabled, no notification is posted and the service stops at once,
        // still releasing the lock in onDestroy.
        if (!cm.getBackgroundDataSetting()) {
            stopSelf();
        } else {
            PollTaskParams params = new PollTaskParams(tag, id, title, message, sound, layoutPrefix, mVibrationEnabled);
            new PollTask().execute(params);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // The system does not recreate the service after its process is killed, so handleIntent
        // only ever sees the intents it was started with.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        mWakeLock.release();
    }
}
