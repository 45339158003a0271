package com.midara.helpshift;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.Nornetia.Android.ClawActivityCommon;
import com.Nornetia.Android.ClawActivityCycleListener;
import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.InstallConfig;
import com.helpshift.campaigns.Campaigns;
import com.helpshift.campaigns.Inbox;
import com.helpshift.campaigns.util.CampaignsNotification;
import com.helpshift.enums.ACTION_TYPE;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.midara.IntentUtils;
import com.midara.city.R;
import com.midara.pushNotification.NotificationUtils;
import com.midara.pushNotification.StorageUtils;
import com.midara.pushNotification.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Static bridge between native code and the Helpshift SDK. The single instance only listens to
 * activity lifecycle events, whose foreground flag decides whether a push is counted in-app or
 * shown as a local notification.
 */
public class HelpshiftBridge implements ClawActivityCycleListener {
    // Helpshift
    public static Context mContext;
    public static String mHelpshiftGCMSenderID = "";
    private static HelpshiftDelegate mHelpshiftSupportDelegate = null;
    private static HelpshiftInboxMessageDelegate mHelpshiftInboxMessageDelegate = null;
    private static HelpshiftInboxPushNotificationDelegate sHelpshiftInboxPushNotificationDelegate = null;
    private static ApiConfig.Builder mConfigBuilder = null;
    public static boolean mIsInitialized = false;
    public static boolean sIsActivityInForegorund = false;
    private static boolean mGotoConversationAfterContactUs = true;
    private static boolean mRequireEmail = false;
    private static boolean mHideNameAndEmail = false;
    private static int mEnableContactUs = Support.EnableContactUs.ALWAYS;

    private static List<String> mTags = null;
    private static HashMap<String, Object> mUserData = null;
    private static Metadata mMetadata = null;
    private static String mUserId = null;
    private static HelpshiftBridge sInstance = null;

    private static boolean sLaunchFromNotification = false;
    private static String sLastNotificationData = null;

    // activity manual counting
    public static int sSupportManualMsgCount = 0;
    public static int sCampaignManualMsgCount = 0;

    private static Handler sCountHandler = null;

    /**
     * Stores the keys before installing, so handlePush can install from a push when no activity
     * exists. The support delegate is replaced on every call, but install runs at most once
     * successfully per process. After an InstallException the flag stays false, so a later call or
     * push tries again.
     */
    public static void initialize(String apiKey,String domain,String appId) {
        // keep the keys so a push can install helpshift when the app is not running
        SharedPreferences hsInfoConfig = ClawActivityCommon.mActivity.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor hsEditConfig = hsInfoConfig.edit();
        hsEditConfig.putString(Consts.API_KEY, apiKey);
        hsEditConfig.putString(Consts.DOMAIN, domain);
        hsEditConfig.putString(Consts.APP_ID, appId);
        // commit writes synchronously, so the keys are on disk before install starts.
        hsEditConfig.commit();
        mHelpshiftSupportDelegate = new HelpshiftDelegate();
        Support.setDelegate(mHelpshiftSupportDelegate);
        if (!mIsInitialized) {
            // install
            InstallConfig.Builder configBuilder = new InstallConfig.Builder();
            // sensor landscape
            configBuilder.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            configBuilder.setEnableInAppNotification(true);
            configBuilder.setEnableLogging(false);
            // This values will be used as default notification resources.
            Context context = ClawActivityCommon.mActivity.getApplicationContext();
            int resId = getResourceIcon(context, "icon");
            if (resId != 0) {
                configBuilder.setLargeNotificationIcon(resId);
            }
            resId = getResourceIcon(context, "sb_ico");
            if (resId != 0) {
                configBuilder.setNotificationIcon(resId);
            }

            // install helpshift in foreground
            Core.init(All.getInstance());
            try {
                Core.install(ClawActivityCommon.mActivity.getApplication(), apiKey, domain, appId, configBuilder.build());
                mIsInitialized = true;
                Log("Helpshift Initilized " + mIsInitialized);
            } catch (InstallException ex) {
                mIsInitialized = false;
                Log(ex);
            }

            // reset tags on each initialize
            resetTags();
            // reset manual msg count
            sSupportManualMsgCount = 0;
            // count campaigns messages
            sCampaignManualMsgCount = Campaigns.getCountOfUnreadMessages();

        }

        // These delegates sit outside the install guard, so they are registered again on every
        // call even when install already happened.
        mHelpshiftInboxMessageDelegate = new HelpshiftInboxMessageDelegate();
        Inbox.getInstance().setInboxMessageDelegate(mHelpshiftInboxMessageDelegate);

        // This is the same lazily created instance that handlePush registers, so both paths share
        // one delegate object.
        Inbox.getInstance().setInboxPushNotificationDelegate(HelpshiftBridge.getInboxPushNotificationDelegate());

    }


    /**
     * The first call creates the singleton, assumes the activity is in the foreground and
     * registers for lifecycle events. The no-argument Handler binds to the calling thread's
     * Looper, so the first call must come from a thread that has one.
     */
    public static HelpshiftBridge getInstance() {
        if (sInstance == null) {
            sIsActivityInForegorund = true;
            sInstance = new HelpshiftBridge();
            Log("Create instance");
            ClawActivityCommon.AddCycleListener(sInstance);
            // handler receiving the support message count and passing it to native code
            sCountHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Expects a Bundle whose "value" holds the count and whose "cache" flag tells
                    // the locally stored count from the server one.
                    Bundle b = (Bundle) msg.obj;
                    int count = b.getInt("value");
                    boolean isCache = b.getBoolean("cache");
                    if (isCache) {
                        Log("Notification Count local" + count);
                    } else {
                        Log("Notification Count server" + count);
                    }
                    notifyReceiveSupportMsgCount(count);
                }
            };
        }
        return sInstance;
    }

    public static HelpshiftInboxPushNotificationDelegate getInboxPushNotificationDelegate() {
        if (sHelpshiftInboxPushNotificationDelegate == null) {
            sHelpshiftInboxPushNotificationDelegate = new HelpshiftInboxPushNotificationDelegate();
        }
        return sHelpshiftInboxPushNotificationDelegate;
    }


    public static void initializePushNotifications(String senderId) {
        mHelpshiftGCMSenderID = senderId;
        // Ensures the count handler and lifecycle listener exist before the token service runs.
        HelpshiftBridge.getInstance();
        Runnable registerHelpshiftToken = new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(ClawActivityCommon.mActivity, HelpshiftRegistrationIntentService.class);
                ClawActivityCommon.mActivity.startService(i);
            }
        };
        ClawActivityCommon.mActivity.runOnUiThread(registerHelpshiftToken);

    }

    public static void showConversation() {
        // The user is about to see the conversation, so pushes counted since the last visit no
        // longer add to the count.
        sSupportManualMsgCount = 0;
        // create configuration
        createConfigBuilder();
        // add metadata
        addMetadataToSupportBuilder(mConfigBuilder);
        Support.showConversation(ClawActivityCommon.mActivity, mConfigBuilder.build());
    }

    /**
     * Reads every option from native code on each call and replaces the shared builder, so native
     * setting changes apply to the next screen opened.
     */
    private static void createConfigBuilder() {
        mConfigBuilder = new ApiConfig.Builder();
        mGotoConversationAfterContactUs = isSetGoToConversationAfterContactUs();
        mEnableContactUs = getEnableContactUsOption();
        mRequireEmail = isEmailRequired();
        mHideNameAndEmail = isHideNameAndEmailSet();

        mConfigBuilder.setGotoConversationAfterContactUs(mGotoConversationAfterContactUs);
        mConfigBuilder.setEnableContactUs(mEnableContactUs);
        mConfigBuilder.setRequireEmail(mRequireEmail);
        mConfigBuilder.setHideNameAndEmail(mHideNameAndEmail);
    }

    public static void showFaq(String faq_id) {
        Support.showFAQSection(ClawActivityCommon.mActivity, faq_id);
    }

    public static void showFaqs() {
        createConfigBuilder();
        addMetadataToSupportBuilder(mConfigBuilder);
        Support.showFAQs(ClawActivityCommon.mActivity, mConfigBuilder.build());
    }

    /**
     * Rebuilds the metadata from the current user data and tags. An empty tag list is passed as
     * null, not as an empty array.
     */
    private static void setUserMetaData() {
        if (mUserData == null) {
            resetUserData();
        }

        String[] tags = null;
        if (mTags != null && mTags.size() > 0) {
            tags = new String[mTags.size()];
            tags = mTags.toArray(tags);
        }
        mMetadata = new Metadata(mUserData, tags);
    }


    private static void addMetadataToSupportBuilder(ApiConfig.Builder cb) {
        setUserMetaData();
        // add metadata
        cb.setCustomMetadata(mMetadata);
        // update campaigns
        Campaigns.addProperties(mUserData);
    }

    /**
     * The first call logs in. A different id logs out and logs in again. The same id again does
     * nothing, because after the first block the ids are equal. Each real login clears the
     * campaign count.
     */
    public static void login(String userId, String name) {
        if (mUserId == null) {
            mUserId = userId;
            Core.login(mUserId, name, "");
            // reset campaign msg count
            sCampaignManualMsgCount = 0;
        }
        // Null-safe comparison: this also triggers when exactly one of the two ids is null.
        if (mUserId != null ? !mUserId.equals(userId) : userId != null) {
            logout();
            mUserId = userId;
            Core.login(mUserId, name, "");
            // reset campaign msg count
            sCampaignManualMsgCount = 0;
        }
    }

    public static void showInbox() {
        // reset manual campaign count
        sCampaignManualMsgCount = 0;
        // update campaigns
        setUserMetaData();
        Campaigns.addProperties(mUserData);
        // show inbox
        Campaigns.showInbox(ClawActivityCommon.mActivity);
    }

    public static void resetTags() {
        mTags = new ArrayList<String>();
    }

    public static void addTag(String tag) {
        if (mTags == null) {
            resetTags();
        }
        mTags.add(tag);
    }

    /**
     * The "userId" entry is added only if login has already set an id.
     */
    public static void resetUserData() {
        mUserData = new HashMap<String, Object>();
        if (mUserId != null) {
            mUserData.put("userId", mUserId);
        }
    }

    public static void addUserData(String key, String value) {
        if (mUserData == null) {
            resetUserData();
        }
        mUserData.put(key, value);
    }

    /**
     * Expects UTC text laid out as year, month, day, a literal T, hours, minutes, seconds and a
     * literal Z. Text that fails to parse is logged and the key is left unchanged.
     */
    public static void addUserDataDate(String key, String value) {
        if (mUserData == null) {
            resetUserData();
        }

        try {
            DateFormat conversionFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            TimeZone tzone = TimeZone.getTimeZone("UTC");
            conversionFormat.setTimeZone(tzone);
            Date date = conversionFormat.parse(value);
            mUserData.put(key, date);
        } catch (Exception ex) {
            Log("Exception " + ex);
        }
    }

    public static void addUserData(String key, long value) {
        if (mUserData == null) {
            resetUserData();
        }
        mUserData.put(key, value);
    }

    public static void updateCampaignsData() {
        setUserMetaData();
        Campaigns.addProperties(mUserData);
    }


    public static int getSupportMsgCount() {
        // Adds the SDK count to the pushes counted by handlePush since support was last opened.
        return Support.getNotificationCount() + sSupportManualMsgCount;
    }

    public static int getCampaignMsgCount() {
        // Zero also means "unknown", so after any reset the next call reads the unread count from
        // the SDK again.
        if (sCampaignManualMsgCount == 0) {
            sCampaignManualMsgCount = Campaigns.getCountOfUnreadMessages();
        }
        return sCampaignManualMsgCount;
    }

    public static void getSupportMsgCountFromRemote() {
        Log("getSupportMsgCountFromRemote");
        // The result arrives asynchronously in sCountHandler. Until getInstance has run, the
        // request is skipped.
        if (sCountHandler != null) {
            Support.getNotificationCount(sCountHandler, null);
        }
    }

    public static void logout() {
        Core.logout();
    }

    /**
     * May run in a process started by a push with no activity. In that case it installs from the
     * stored keys with in-app notifications off. If any stored key is empty, the push is dropped.
     */
    public static void handlePush(Context ctx, Bundle intentExtra, Application app) {
        Log("handlePush");

        if (!mIsInitialized) {
            Log("handlePush not mIsInitialized");

            // init from last settings, if not done, exit
            SharedPreferences hsInfoConfig = ctx.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
            String apiKey = hsInfoConfig.getString(Consts.API_KEY, "");
            String domain = hsInfoConfig.getString(Consts.DOMAIN, "");
            String appId = hsInfoConfig.getString(Consts.APP_ID, "");
            Log("handlePush not mIsInitialized apiKey " + apiKey);
            Log("handlePush not mIsInitialized domain " + domain);
            Log("handlePush not mIsInitialized appId " + appId);

            if (apiKey.isEmpty() || domain.isEmpty() || appId.isEmpty()) {
                return;
            }

            // install
            InstallConfig.Builder configBuilder = new InstallConfig.Builder();
            // sensor landscape
            configBuilder.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            configBuilder.setEnableInAppNotification(false);
            configBuilder.setEnableLogging(false);
            // This values will be used as default notification resources.
            int resId = getResourceIcon(ctx, "icon");
            if (resId != 0) {
                configBuilder.setLargeNotificationIcon(resId);
            }
            resId = getResourceIcon(ctx, "sb_ico");
            if (resId != 0) {
                configBuilder.setNotificationIcon(resId);
            }

            // install helpshift in background
            Core.init(All.getInstance());
            try {
                Core.install(app, apiKey, domain, appId, configBuilder.build());
                mIsInitialized = true;
            } catch (InstallException ex) {
                mIsInitialized = false;
                Log(ex);
            }
        }

        if (mIsInitialized) {
            // The application context is preferred and kept in mContext, which the notification
            // helpers below use.
            Context appContext = ctx.getApplicationContext();

            if (appContext != null) {
                mContext = appContext;
            } else {
                mContext = ctx;
            }

            Intent handleIntent = new Intent();
            handleIntent.putExtras(intentExtra);
            String campaignId = CampaignsNotification.getCampaignsId(handleIntent);
            boolean isCampaignPush = campaignId != null;
            if (isCampaignPush) {
                // make sure this delegate set if init happened from push
                Inbox.getInstance().setInboxPushNotificationDelegate(HelpshiftBridge.getInboxPushNotificationDelegate());
                // in foreground only count pushes that open the inbox
                if (sIsActivityInForegorund) {
                    String option = IntentUtils.getStringExtra(handleIntent, "hsp.a");
                    // A push without an action extra is treated as "0".
                    if (option == null) {
                        option = "0";
                    }

                    ACTION_TYPE action = ACTION_TYPE.getEnum(option);
                    Log("do not handlePush for campaign");
                    // In the foreground, only pushes whose action opens the inbox are counted and
                    // forwarded; all others are ignored here.
                    if (action == ACTION_TYPE.SHOW_INBOX) {
                        sCampaignManualMsgCount++;
                        notifyReceiveNotification(0);
                    }

                } else {
                    // handle push and store the id of local push to be removed once we are active
                    storeCampaignPushTag(mContext, campaignId);
                    // let campaings internal lib handle the notification
                    Log("handlePush Core.handlePush" + intentExtra);
                    Core.handlePush(mContext, intentExtra);
                }

            } else {
                Log("handlePush support");
                // increment support msg count when push received
                // but not while the support screen is open
                if (!HelpshiftDelegate.sIsOpen) {
                    // While the support screen is open, the user already sees the messages, so the
                    // push is not counted.
                    sSupportManualMsgCount++;
                }

                if (sIsActivityInForegorund) {
                    // activity running: pass the count to the delegate
                    if (mIsInitialized && mHelpshiftSupportDelegate != null) {
                        // Passes the running manual total, not a count for this push alone.
                        mHelpshiftSupportDelegate.didReceiveNotification(sSupportManualMsgCount);
                    }
                } else {
                    if (mHelpshiftSupportDelegate != null) {
                        if (HelpshiftDelegate.sIsOpen) {
                            return;
                        }
                    }

                    // manual creation of local push
                    CharSequence contentTitle = mContext.getResources().getQuantityString(R.plurals.hs__notification_content_title, sSupportManualMsgCount, sSupportManualMsgCount);
                    // Every support push uses id 1 and tag "hsSupportTag", so each one replaces
                    // the previous notification, and onActivityResume cancels exactly that pair.
                    String appName = Utils.getApplicationName(mContext);
                    String soundUri = StorageUtils.getSoundPath(mContext);
                    sendNotification(appName, contentTitle.toString(), 1, soundUri, intentExtra, Consts.HS_SUPPORT_TAG);
                }
            }
        }
    }


    public static void onInboxMessageAdded() {
        // Forwarded only while the activity is visible and the SDK is installed.
        if (sIsActivityInForegorund && mIsInitialized) {
            Log("onInboxMessageAdded");
            notifyReceiveNotification(0);
        }
    }


    public static native void notifyOpened();

    public static native boolean isEmailRequired();

    public static native boolean isHideNameAndEmailSet();

    public static native boolean isSetGoToConversationAfterContactUs();

    public static native void notifyConversationEnded();

    public static native void notifyConversationRepliedRejected();

    public static native void notifyConversationReplied();

    public static native void notifyConversationRepliedAccept();

    public static native void notifyNewConversationStarted();

    public static native void notifyClosed();

    public static native int getEnableContactUsOption();

    public static native void notifyReceiveNotification(int num_messages);

    public static native void notifyReceiveSupportMsgCount(int num_messages);

    public static native String getLanguage();

    public static native boolean isPayer();

    public static native String getUserId();

    // logging disabled
    public static void Log(String message) {
    }

    public static void Log(Exception ex) {
    }

    //perform activity cycle events
    public void onActivityResume(){
        Log("onActivityResume");
        sIsActivityInForegorund = true;
        // handleIntent marks the launch intent as used, so a later resume with the same intent
        // does not count the same tap twice. Nothing shown sets sLaunchFromNotification back to
        // false.
        Intent notificationIntent = ClawActivityCommon.mActivity.getIntent();
        if (notificationIntent != null && handleIntent(notificationIntent)) {
            sLaunchFromNotification = true;
        }
        // remove campaign push since we are in foreground activity
        removeCampaignPushes(ClawActivityCommon.mActivity.getApplicationContext());
        // remove support push
        NotificationUtils.cancel(Consts.HS_SUPPORT_TAG, 1);
    }

    public void onActivityPause(){
        Log("onActivityPause");
        // Pushes arriving from now on become local notifications instead of in-app counts.
        sIsActivityInForegorund = false;
    }

    public void onActivityCreate(){
        Log("onActivityCreate");
        sIsActivityInForegorund = true;
        Intent notificationIntent = ClawActivityCommon.mActivity.getIntent();
        if (notificationIntent != null && handleIntent(notificationIntent)) {
            sLaunchFromNotification = true;
        }
    }

    public void onActivityStart(){
        Log("onActivityStart");
        sIsActivityInForegorund = true;
    }

    public void onActivityStop(){
        Log("onActivityStop");
        sIsActivityInForegorund = false;
    }

    public void onActivityRestart(){
        Log("onActivityRestart");
        sIsActivityInForegorund = true;
    }

    public void onActivityDestroy(){
        Log("onActivityDestroy");
        sIsActivityInForegorund = false;
    }

    /**
     * Posts under the pair (tag, pushId). A notification with the same pair replaces the existing
     * one.
     */
    private static void createNotificationWithLocalContent(String title, String message,Intent notificationIntent,int pushId,String soundUri,String tag) {
        Notification noti = createNotificationBase(title, message,notificationIntent, null,soundUri);

        // content view
        noti.contentView = Utils.createRemoteView(mContext, StorageUtils.getLocalLayoutPrefix(mContext), title, message, null);
        noti.vibrate = new long[]{-1};

        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
         nm.notify(tag, pushId, noti);
    }

    private static Notification createNotificationBase(String title, String message,Intent notificationIntent,Bitmap bigIcon,String soundUri) {
        int iconId = mContext.getResources().getIdentifier("sb_ico", "drawable", mContext.getPackageName());

        if (bigIcon == null) {
            bigIcon = Utils.getPackageIcon(mContext);
        }

        // A new request code per notification keeps FLAG_UPDATE_CURRENT from overwriting the
        // extras of an earlier pending intent. FLAG_ONE_SHOT lets each one fire only once.
        int pendingIntentId = Utils.getNextPendingIntentId(mContext);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(mContext)
                .setSmallIcon(iconId)
                .setLargeIcon(bigIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(
                        PendingIntent.getActivity(mContext,
                                pendingIntentId, notificationIntent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true).setTicker(title)
                .setWhen(System.currentTimeMillis());

        int flags = Notification.DEFAULT_LIGHTS;

        // sound
        if (soundUri == null) {
            flags |= Notification.DEFAULT_SOUND;
        } else {
            Uri sound = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + soundUri);
            nb.setSound(sound);
        }

        nb.setDefaults(flags);

        return nb.build();
    }

    private static void sendNotification(String title, String message,int pushId,String soundUri, Bundle extras,String tag) {
        // Returns a launch intent for a given package name. Use to launch main Activity
        PackageManager manager = mContext.getPackageManager();
        // The launcher intent of this package, so a tap reopens the main activity with the extras
        // below.
        Intent notificationIntent = manager.getLaunchIntentForPackage(mContext.getPackageName());

        // indicate this is helpshift push
        notificationIntent.putExtra(Consts.NOTIFICATION_TITLE_KEY, title);
        notificationIntent.putExtra(Consts.NOTIFICATION_MESSAGE_KEY, message);
        notificationIntent.putExtra(Consts.NOTIFICATION_ID_KEY, Integer.toString(pushId));
        notificationIntent.putExtra(Consts.NOTIFICATION_JSON_DATA_KEY, extras);
        // handleIntent recognises a tapped notification by this extra.
        notificationIntent.putExtra(Consts.HS_SUPPORT_TAG, tag);
        createNotificationWithLocalContent(title, message,notificationIntent, pushId, soundUri,tag);
    }


    /**
     * Returns true only the first time it sees an intent carrying "hsSupportTag". It writes
     * "intentUsed" back into the intent so repeated lifecycle calls see it as consumed, and keeps
     * the converted payload for getLastNotificationData.
     */
    private static boolean handleIntent(Intent intent) {
        String nTag = IntentUtils.getStringExtra(intent, Consts.HS_SUPPORT_TAG);
        if (nTag != null) {
            Log("Coming from clicking a notification intent " + intent.getAction());
            boolean intentUsed = IntentUtils.getBooleanExtra(intent, Consts.INTENT_USED_KEY, false);
            if (!intentUsed) {
                intent.putExtra(Consts.INTENT_USED_KEY, true);
                sLastNotificationData = Utils.convertData(intent.getBundleExtra(Consts.NOTIFICATION_JSON_DATA_KEY));
                return true;
            } else {
                Log("Previously coming from clicking a notification. Intent already Used");
            }
        }
        return false;
    }

    public static boolean isLaunchFromNotification() {
        return sLaunchFromNotification;
    }

    public static String getLastNotificationData() {
        // Never returns null. Native code gets an empty string when no payload is stored.
        if (sLastNotificationData != null) {
            return sLastNotificationData;
        }
        return "";
    }

    public static void resetLastNotificationData() {
        sLastNotificationData = null;
    }

    /**
     * Returns 0 when the drawable does not exist or the lookup throws. Callers treat 0 as "leave
     * the SDK default".
     */
    private static int getResourceIcon(Context ctx, String fileName) {
        int id = 0;
        String packageName = ctx.getPackageName();
        PackageManager manager = ctx.getPackageManager();
        Resources resApk = null;
        try {
            resApk = manager.getResourcesForApplication(packageName);
            id = resApk.getIdentifier(fileName, "drawable", packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public static void storeCampaignPushTag(Context ctx, String tag) {
        SharedPreferences hsInfoConfig = ctx.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
        Set<String> nTags = hsInfoConfig.getStringSet(Consts.CAMPAIGN_NOTIFICATIONS_TAGS, null);
        // The set returned by getStringSet must not be modified, so it is copied. The TreeSet also
        // collapses duplicate tags.
        TreeSet<String> newNTags = new TreeSet<String>();
        if (nTags != null) {
            newNTags.addAll(nTags);
        }

        newNTags.add(tag);
        SharedPreferences.Editor hsEditConfig = hsInfoConfig.edit();
        hsEditConfig.putStringSet(Consts.CAMPAIGN_NOTIFICATIONS_TAGS, newNTags);
        hsEditConfig.commit();
        Log("Stored campaigns push tags");
    }

    /**
     * Cancels the notification stored under each tag with id 1. One failing cancel is logged and
     * does not stop the rest. Writing null then removes the key, so the tag list starts empty
     * again.
     */
    public static void removeCampaignPushes(Context ctx) {
        Log("RemoveCampaignPushes");
        SharedPreferences hsInfoConfig = ctx.getSharedPreferences(Consts.PREFS_FILE, Context.MODE_PRIVATE);
        Set<String> nTags = hsInfoConfig.getStringSet(Consts.CAMPAIGN_NOTIFICATIONS_TAGS, null);
        if (nTags != null) {
            int notiId = 1;
            for (String tag : nTags) {
                try {
                    Log("RemoveCampaignPushes - with tag " + tag);
                    NotificationUtils.cancel(tag, notiId);
                } catch (Exception e) {
                    Log("RemoveCampaignPushes - no push with tag " + e.toString());
                }
            }
            SharedPreferences.Editor hsEditConfig = hsInfoConfig.edit();
            Set<String> newNTags = null;
            hsEditConfig.putStringSet(Consts.CAMPAIGN_NOTIFICATIONS_TAGS, newNTags);
            hsEditConfig.commit();
        }
    }

}
