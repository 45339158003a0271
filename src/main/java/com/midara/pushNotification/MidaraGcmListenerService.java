/*
 * Handles incoming GCM data messages that carry the "hg" key. While NotificationBridge reports the
 * activity in the foreground, the payload is passed to it silently. Otherwise a system
 * notification is posted, and tapping it relaunches the app with the payload as extras. An icon
 * URL sends the notification down an asynchronous download path; without one it is built from
 * local content at once. The static mContext is refreshed on every message and read by all
 * helpers, so it must be assigned before sendNotification runs.
 */
package com.midara.pushNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class MidaraGcmListenerService extends GcmListenerService {


    private static final String TAG = "MidaraGcmListenerService";
	/**
	 * Public and static, so this application context stays reachable from outside the service once
	 * the first message has arrived.
	 */
	public static Context mContext;

    @Override
    public void onMessageReceived(String from, Bundle data) {

    	String hgKey = data.getString(Consts.NOTIFICATION_HG_KEY);
        if (hgKey == null)
        {
            Utils.log(TAG, "OnMessageReceived:onMessage - not hg notification");
            return;
        }

        String message = data.getString(Consts.NOTIFICATION_MESSAGE_KEY);

        // A missing message is only logged. Processing continues and the notification shows null
        // text.
        if (message == null)
        {
            Utils.log(TAG, "OnMessageReceived Unable to extract message data.");
        }

        String title = data.getString(Consts.NOTIFICATION_TITLE_KEY);
        // An empty or absent title falls back to the application name.
        if (title == null || title.isEmpty()) {
            title = Utils.getApplicationName(getApplicationContext());
        }

        String notificationId = data.getString(Consts.NOTIFICATION_ID_KEY);

        // The cast keeps only the low 32 bits of the millisecond clock, so the fallback ID can be
        // negative. Two messages in the same millisecond get the same ID.
        int nId = (int)Calendar.getInstance().getTimeInMillis();

        if(notificationId != null)
        {
            // A non-numeric ID throws NumberFormatException here and ends processing of this
            // message.
            nId = Integer.parseInt(notificationId);
        }

        String rewardToken = data.getString(Consts.NOTIFICATION_TOKEN_REWARD_KEY);

        String trackingId = data.getString(Consts.NOTIFICATION_TRACKING_ID_KEY);

        String iconUrl = data.getString(Consts.NOTIFICATION_CUSTOM_ICON_URL_KEY);

        Utils.log(TAG, "From: " + from);
        Utils.log(TAG, "Message: " + message);
        Utils.log(TAG, "NotificationId: " + Integer.toString(nId));


        mContext = getApplicationContext();
        
        

        // while the game is in the foreground, data is passed on silently instead of showing a notification
        if(NotificationBridge.sIsActivityInForegorund)
        {

            // The group ID is set on the bridge before the silent send so the payload is handled
            // with the right group.
            NotificationBridge.setNotificationGroupId(data.getString(Consts.NOTIFICATION_GROUP_ID_KEY));

            Utils.log(TAG, "Application is running - dont show notification just silent pass data");

            NotificationBridge.sendSilentNotification(trackingId, rewardToken, data);
        }
        else
        {

            // A null sound path makes createNotificationBase use the default system sound.
            String sound = StorageUtils.getSoundPath(mContext);
            Utils.log(TAG, "SoundNotification: " + sound);
            sendNotification(title, message, nId, rewardToken, trackingId, iconUrl, sound, data);
        }



    }

    /**
     * Packs the notification fields into the app's launch intent so the relaunched activity can
     * read them back. The ID is stored as a string, and the raw Bundle is attached whole.
     */
    private void sendNotification(String title, String message, int notificationId, String rewardToken, String trackingId, String iconUrl, String soundNotification, Bundle data) {

        Utils.log(TAG, "sendNotification");

        PackageManager pm = mContext.getPackageManager();
        Intent pmIntent = pm.getLaunchIntentForPackage(mContext.getPackageName());

        pmIntent.putExtra(Consts.NOTIFICATION_TITLE_KEY, title);
        pmIntent.putExtra(Consts.NOTIFICATION_MESSAGE_KEY, message);
        pmIntent.putExtra(Consts.NOTIFICATION_TAG_KEY, Consts.NOTIFICATION_TAG_VALUE);
        pmIntent.putExtra(Consts.NOTIFICATION_ID_KEY, Integer.toString(notificationId));
        pmIntent.putExtra(Consts.NOTIFICATION_TRACKING_ID_KEY, trackingId);
        pmIntent.putExtra(Consts.NOTIFICATION_JSON_DATA_KEY, data);
        pmIntent.putExtra(Consts.NOTIFICATION_HG_KEY, "true");
        pmIntent.putExtra(Consts.NOTIFICATION_GROUP_ID_KEY, data.getString(Consts.NOTIFICATION_GROUP_ID_KEY));
        
        // The reward token extra is added only when present, so readers must handle its absence.
        if (rewardToken != null)
        {
        	pmIntent.putExtra(Consts.NOTIFICATION_TOKEN_REWARD_KEY, rewardToken);
        }

        // A non-null URL, even an empty one, takes the download path. A failed download still
        // posts the notification, with the package icon instead.
        if(iconUrl != null)
        {
            createNotificationWithDownloadedContent(title, message, pmIntent, notificationId, iconUrl, soundNotification);
        }
        else
        {
            createNotificationWithLocalContent(title, message, pmIntent, notificationId, soundNotification);
        }

    }

    /**
     * The download runs on a background thread. The notification is built in onPostExecute on the
     * main thread, using this method's final parameters rather than the task's fields.
     */
    private void createNotificationWithDownloadedContent(final String title, final String message, final Intent nIntent, final int notificationId, final String iconUrl, final String soundNotification)
    {
        new AsyncTask<String /*Title*/, Void /*Progress*/, Bitmap /*Result*/>()
        {
            String finalTitle;
            String finalMessage;
            @Override
            protected Bitmap doInBackground(String ... params)
            {
                finalTitle = params[0];
                finalMessage = params[1];
                try
                {
                    // params[2] is iconUrl, because execute passes title, message, iconUrl and
                    // sound in that order.
                    InputStream in = new URL(params[2]).openStream();
                    try
                    {
                        // decodeStream yields null for data it cannot decode. The finally block
                        // closes the stream on every path.
                        return BitmapFactory.decodeStream(in);
                    }
                    finally
                    {
                        in.close();
                    }

                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Any failure returns null. A null bitmap makes createNotificationBase fall back
                // to the package icon and gives the remote view no image.
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result)
            {
                Notification notification = createNotificationBase(title, message, nIntent, result, soundNotification);

                //get layout from downloaded
                notification.contentView = Utils.createRemoteView(mContext, StorageUtils.getDownloadedLayoutPrefix(mContext), title, message, result);

                if(!StorageUtils.getVibrationSettings(mContext))
                {
                    // Applied after the base notification is built, and only when the stored
                    // vibration setting is off.
                    notification.vibrate = new long[]{-1};
                }

                NotificationManager nManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting with an ID already in use replaces that notification rather than adding
                // a second one.
                nManager.notify(notificationId, notification);


            }
        }.execute(title, message, iconUrl, soundNotification);
    }


    private void createNotificationWithLocalContent(String title, String message, Intent nIntent, int notificationId, String soundNotification)
    {

        // Passing no bitmap makes the base use the package icon as the large icon.
        Notification notification = createNotificationBase(title, message, nIntent, null, soundNotification);

        //get layout for local
        notification.contentView = Utils.createRemoteView(mContext, StorageUtils.getLocalLayoutPrefix(mContext), title, message, null);

        if(!StorageUtils.getVibrationSettings(mContext))
        {
            notification.vibrate = new long[]{-1};
        }

        NotificationManager nManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(notificationId, notification);
    }


    /**
     * Builds the notification shared by both paths. The small icon is looked up by the resource
     * name "sb_ico", and getIdentifier returns 0 when that drawable is missing.
     */
    private Notification createNotificationBase(String title, String message, Intent nIntent, Bitmap bitmap, String soundNotification)
    {
        int notificationIconSmall = mContext.getResources().getIdentifier("sb_ico", "drawable", mContext.getPackageName());
        Bitmap icon = (bitmap != null) ? bitmap : Utils.getPackageIcon(mContext);
        // Each notification gets its own request code. Otherwise FLAG_UPDATE_CURRENT would
        // overwrite the extras of an earlier notification's matching PendingIntent.
        int requestID = Utils.getNextPendingIntentId(mContext);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(notificationIconSmall)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(PendingIntent.getActivity(mContext, requestID, nIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .setTicker(title)
                .setWhen(System.currentTimeMillis());

        // Lights are always defaulted. For example, with vibration on and no custom sound, the
        // mask becomes DEFAULT_LIGHTS | DEFAULT_VIBRATE | DEFAULT_SOUND.
        int defaults = Notification.DEFAULT_LIGHTS;


        if (StorageUtils.getVibrationSettings(mContext))
        {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        if (soundNotification == null)
        {
            defaults |= Notification.DEFAULT_SOUND;
        }
        else
        {

            // The custom sound is treated as a resource of this package and resolved through an
            // android.resource URI.
            final Uri soundUri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + soundNotification);

            builder.setSound(soundUri);
        }

        builder.setDefaults(defaults);

        return builder.build();
    }




}
