/*
 * Holds compile-time constants for Helpshift code: a debug switch, the log tag and a set of fixed
 * key strings grouped around registration, notifications, the sent-token flag and a preferences
 * file with API key, domain and app id entries.
 */
package com.midara.helpshift;

public class Consts
{
    /**
     * Because it is a constant false, the Java compiler drops any code guarded by if (DEBUG).
     */
    public static final boolean DEBUG = false;

    public static final String TAG = "Helpshift";

    public static final String REGISTRATION_COMPLETE = "helpshiftRegistrationComplete";
    public static final String HS_SUPPORT_TAG = "hsSupportTag";
    public static final String HS_CAMPAIGN_KEY = "campaign";
    public static final String NOTIFICATION_JSON_DATA_KEY = "hsNotificationJsonData";
    public static final String NOTIFICATION_TITLE_KEY = "hsNotificationTitle";
    public static final String NOTIFICATION_MESSAGE_KEY = "hsNotificationMessage";
    public static final String CAMPAIGN_NOTIFICATIONS_TAGS = "hs_notifications_tags";
    public static final String NOTIFICATION_ID_KEY = "hsNotificationId";
    public static final String INTENT_USED_KEY = "intentUsed";
    public static final String SENT_TOKEN_TO_SERVER = "helpshiftSentTokenToServer";
    public static final String PREFS_FILE = "helpshiftTempKeys";
    public static final String API_KEY = "hsapiKey";
    public static final String DOMAIN = "hsdomain";
    public static final String APP_ID = "hsappId";
}
