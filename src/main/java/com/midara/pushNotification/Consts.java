/*
 * Holds the string keys shared by the push notification classes: keys for incoming GCM data,
 * extras on the launch intent, shared-preference names and a local broadcast action. Writers and
 * readers must use the same constant for a value to round-trip. The received message Bundle, the
 * intent built from it and the preferences therefore all depend on these names staying stable.
 */
package com.midara.pushNotification;

public class Consts {
    public final static boolean DEBUG = false;

    public final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Action of the local broadcast that MidaraRegistrationIntentService sends after each
     * registration attempt.
     */
    public final static String REGISTRATION_COMPLETE = "registrationComplete";
    /**
     * Default shared-preferences boolean key: true after a token was handed on without an
     * exception, false after a caught failure.
     */
    public final static String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public final static String PREFS_FILE = "hg_notifications_prefs";
    public final static String TOKENS_KEY = "hg_push_tokens";
    /**
     * Only the presence of this key in an incoming message is checked. A message lacking it is
     * ignored as belonging to someone else.
     */
    public final static String NOTIFICATION_HG_KEY = "hg";
    public final static String NOTIFICATION_MESSAGE_KEY = "hgNotificationMessage";
    public final static String TRACKINGS_KEY = "hg_push_normal_tracking_ids";
    public final static String TRACKINGS_INGAME_KEY = "hg_push_ingame_tracking_ids";
    public final static String NOTIFICATION_CUSTOM_ICON_URL_KEY = "hgNotificationCustomIconUrl";
    public final static String NOTIFICATION_TITLE_KEY = "hgNotificationTitle";
    public final static String NOTIFICATION_TAG_KEY = "hgNotificationTag";
    /**
     * Holds the notification ID as a decimal string, both in incoming data and on the launch
     * intent.
     */
    public final static String NOTIFICATION_ID_KEY = "hgNotificationId";
    /**
     * Key under which the whole received data Bundle is attached to the launch intent.
     */
    public final static String NOTIFICATION_JSON_DATA_KEY = "hgNotificationJsonData";
    public final static String INTENT_USED_KEY = "intentUsed";
    public final static String NOTIFICATION_TRACKING_ID_KEY = "hgNotificationTrackingId";
    public final static String NOTIFICATION_GROUP_ID_KEY = "hgNotificationGroupId";
    public final static String NOTIFICATION_TOKEN_REWARD_KEY = "hgNotificationTokenReward";
    public final static String NOTIFICATION_LOCAL_LAYOUT_PREFIX_KEY = "hgNotificationLocalLayoutPrefix";
    public final static String NOTIFICATION_DOWNLOADED_LAYOUT_PREFIX_KEY = "hgNotificationDownloadedLayoutPrefix";
    public final static String NOTIFICATION_SOUND_PATH_KEY = "hgNotificationSound";
    public final static String NOTIFICATION_VIBRATION_KEY = "hgNotificationVibration";
    public final static String TAG_PREFIX = "GCM_";
    /**
     * Value stored under NOTIFICATION_TAG_KEY on launch intents built from a GCM notification.
     */
    public final static String NOTIFICATION_TAG_VALUE = "hgGcm";
    public final static String LAST_PENDING_INTENT_ID = "hgLastPendingIntentId";




}
