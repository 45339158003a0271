/*
 * Drives the game's Helpshift bridge, delegates and push services through the Helpshift SDK
 * without a server, and checks what reaches native code, which screens open, what notifications
 * appear and what is stored in preferences. Before each test the game is launched, the bridge is
 * initialized with fixed keys, and the open flag and manual support count that push handling reads
 * are zeroed. After each test, the native option to go to the conversation after contacting
 * support is set back to true. Pushes run HelpshiftGcmListenerService with their data as intent
 * extras, and the activity controller moves the game between foreground and background because
 * several paths depend on that.
 */
package com.midara.helpshift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.Nornetia.Android.ClawActivityCommon;
import com.helpshift.enums.ACTION_TYPE;
import com.midara.city.BootActivity;

import nativegame.NativeGame;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import support.Game;
import support.PlayServices;

/** Helpshift through the real SDK (offline here: what it does without its server). */
@RunWith(RobolectricTestRunner.class)
public class HelpshiftTest {
    /**
     * Fixed keys for initialize; later tests find the domain and app id again in the stored
     * helpshiftTempKeys preferences.
     */
    private static final String API_KEY = "0123456789abcdef0123456789abcdef";
    private static final String DOMAIN = "city.helpshift.com";
    private static final String APP_ID = "city_platform_20170101000000000-abcdefghijklmno";

    private Application app;
    private NotificationManager notifications;
    private ActivityController<BootActivity> game;

    @Before
    public void launch() {
        game = Game.launch();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        HelpshiftBridge.initialize(API_KEY, DOMAIN, APP_ID);
        HelpshiftBridge.getInstance();
        // The push and delegate paths read these statics, so each test starts with no session open
        // and a support count of zero.
        HelpshiftDelegate.sIsOpen = false;
        HelpshiftBridge.sSupportManualMsgCount = 0;
    }

    @After
    public void restoreSettings() {
        // SETTINGS is static state the bridge reads; without this, a test that turns the option
        // off would leave it off for the rest.
        NativeGame.SETTINGS.put("isSetGoToConversationAfterContactUs", true);
    }

    /**
     * Screens may be started from another thread, so it waits until the shared activity has a
     * queued intent and then takes it off, leaving the next call to see the next screen.
     */
    private Intent nextScreen() throws Exception {
        Game.await(() -> shadowOf(ClawActivityCommon.mActivity).peekNextStartedActivity() != null);
        return shadowOf(ClawActivityCommon.mActivity).getNextStartedActivity();
    }

    /**
     * Reads a private static field of the bridge by reflection.
     */
    private static Object bridgeField(String name) throws Exception {
        Field f = HelpshiftBridge.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Delivers one push: the bundle becomes the intent's extras and the listener service handles
     * it.
     */
    private void push(Bundle data) {
        Game.run(HelpshiftGcmListenerService.class, new Intent(app, HelpshiftGcmListenerService.class).putExtras(data));
    }

    /**
     * The smallest support push: helpshift as origin and an issue id, which a tap later hands back
     * inside JSON.
     */
    private static Bundle supportPush() {
        Bundle data = new Bundle();
        data.putString("origin", "helpshift");
        data.putString("issue_id", "issue-7");
        return data;
    }

    @Test
    public void installedWithTheKeysScreensOpenWithTheNativeOptionsAndUserDataIsKept() throws Exception {
        // Initialization stores the domain in helpshiftTempKeys, the same store a push reads its
        // keys from when the bridge is not initialized.
        assertTrue(HelpshiftBridge.mIsInitialized);
        assertEquals(DOMAIN, app.getSharedPreferences("helpshiftTempKeys", 0).getString("hsdomain", null));

        // A repeated login and then a different user; only the last id, player-2, is expected in
        // the user data.
        HelpshiftBridge.login("player-1", "Ann");
        HelpshiftBridge.login("player-1", "Ann");
        HelpshiftBridge.login("player-2", "Bob");
        // Clears and refills the data: 4294967297 (2^32 + 1) stays a long, the timestamp string is
        // parsed as UTC into the asserted Date, and the unparseable "yesterday" is dropped.
        HelpshiftBridge.resetUserData();
        HelpshiftBridge.resetTags();
        HelpshiftBridge.addTag("vip");
        HelpshiftBridge.addUserData("name", "Ann");
        HelpshiftBridge.addUserData("coins", 4294967297L);
        HelpshiftBridge.addUserDataDate("joined", "20170102T030405Z");
        HelpshiftBridge.addUserDataDate("broken", "yesterday");
        // Turned off so the conversation opens with showConvOnReportIssue=false.
        NativeGame.SETTINGS.put("isSetGoToConversationAfterContactUs", false);

        HelpshiftBridge.showConversation();
        Intent conversation = nextScreen();
        assertEquals("com.helpshift.support.activities.ParentActivity", conversation.getComponent().getClassName());
        assertFalse(conversation.getBooleanExtra("showConvOnReportIssue", true));
        // Opening the conversation asks native once whether an email is required.
        assertEquals(1, NativeGame.calls("isEmailRequired").size());
        @SuppressWarnings("unchecked")
        Map<String, Object> userData = (Map<String, Object>) bridgeField("mUserData");
        assertEquals("player-2", userData.get("userId"));
        assertEquals(4294967297L, userData.get("coins"));
        assertEquals(new Date(1483326245000L), userData.get("joined"));
        assertFalse(userData.containsKey("broken"));
        assertEquals(Arrays.asList("vip"), bridgeField("mTags"));

        HelpshiftBridge.showFaqs();
        assertEquals("com.helpshift.support.activities.ParentActivity", nextScreen().getComponent().getClassName());
        HelpshiftBridge.showFaq("42");
        assertEquals("com.helpshift.support.activities.ParentActivity", nextScreen().getComponent().getClassName());
        HelpshiftBridge.showInbox();
        // The inbox opens the campaigns screen, not the support one.
        assertEquals("com.helpshift.campaigns.activities.ParentActivity", nextScreen().getComponent().getClassName());
        HelpshiftBridge.logout();

        // Offline both local counts are 0, and the remote count request still answers native, with
        // 0.
        assertEquals(0, HelpshiftBridge.getSupportMsgCount());
        assertEquals(0, HelpshiftBridge.getCampaignMsgCount());
        HelpshiftBridge.getSupportMsgCountFromRemote();
        assertArrayEquals(new Object[] {0}, Game.awaitCall("notifyReceiveSupportMsgCount"));
    }

    @Test
    public void delegateEventsReachNative() {
        // Starting a session sets the open flag and clears the manual support count.
        HelpshiftDelegate delegate = new HelpshiftDelegate();
        HelpshiftBridge.sSupportManualMsgCount = 3;
        // Drops calls recorded during launch, so only the delegate's calls are compared.
        NativeGame.CALLS.clear();
        delegate.sessionBegan();
        assertTrue(HelpshiftDelegate.sIsOpen);
        assertEquals(0, HelpshiftBridge.sSupportManualMsgCount);
        delegate.newConversationStarted("hi");
        // Replies are told apart by their exact text: the accept and reject messages get their own
        // calls, and any other text is a plain reply.
        delegate.userRepliedToConversation("User accepted the solution");
        delegate.userRepliedToConversation("User rejected the solution");
        delegate.userRepliedToConversation("thanks");
        delegate.conversationEnded();
        // A count of 0 is not passed on; 2 reaches native as notifyReceiveNotification[2].
        delegate.didReceiveNotification(0);
        delegate.didReceiveNotification(2);
        delegate.sessionEnded();
        assertFalse(HelpshiftDelegate.sIsOpen);
        StringBuilder calls = new StringBuilder();
        for (NativeGame.Call call : NativeGame.CALLS) {
            calls.append(call).append(' ');
        }
        assertEquals("notifyOpened[] notifyNewConversationStarted[] notifyConversationRepliedAccept[] "
                + "notifyConversationRepliedRejected[] notifyConversationReplied[] notifyConversationEnded[] "
                + "notifyReceiveNotification[2] notifyClosed[] ", calls.toString());
    }

    @Test
    public void aSupportPushIsCountedAndInTheBackgroundShownAndItsTapLaunchesTheGameOnce() throws Exception {
        // In the foreground a support push raises the count to 1 and tells native so; a push from
        // another origin is ignored and the count stays 1.
        push(supportPush());
        assertArrayEquals(new Object[] {1}, Game.awaitCallNow("notifyReceiveNotification"));
        Bundle other = supportPush();
        other.putString("origin", "somebody-else");
        push(other);
        assertEquals(1, HelpshiftBridge.sSupportManualMsgCount);

        // In the background a push also posts a notification that shows the running count.
        game.pause().stop();
        push(supportPush());
        assertEquals(2, HelpshiftBridge.sSupportManualMsgCount);
        // Posted under tag hsSupportTag with id 1; with the count at 2 the text is plural.
        Notification n = shadowOf(notifications).getNotification("hsSupportTag", 1);
        assertEquals("City", shadowOf(n).getContentTitle().toString());
        assertEquals("2 new messages from Support", shadowOf(n).getContentText().toString());

        // While a session is open, a push is not counted.
        HelpshiftDelegate.sIsOpen = true;
        push(supportPush());
        assertEquals(2, HelpshiftBridge.sSupportManualMsgCount);
        HelpshiftDelegate.sIsOpen = false;

        // The tap intent relaunches BootActivity; the stored data is reset first, so what follows
        // comes from this launch alone.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        HelpshiftBridge.resetLastNotificationData();
        ActivityController<BootActivity> launched = Robolectric.buildActivity(BootActivity.class, tap).setup();
        // A launch from the notification is flagged, the push data is kept as JSON, and the
        // notification is cancelled.
        assertTrue(HelpshiftBridge.isLaunchFromNotification());
        assertEquals("issue-7", new JSONObject(HelpshiftBridge.getLastNotificationData()).getString("issue_id"));
        assertNull(shadowOf(notifications).getNotification("hsSupportTag", 1));
        // Once reset, a later resume does not bring the data back, so a notification launch is
        // handled only once.
        HelpshiftBridge.resetLastNotificationData();
        launched.pause().resume();
        assertEquals("", HelpshiftBridge.getLastNotificationData());
    }

    @Test
    public void campaignPushesAreCountedForTheInboxOrLeftToTheSdkAndRemovedOnResume() throws Exception {
        String showInbox = null;
        String other = null;
        // Asks the SDK's enum which of the codes 1 to 8 is SHOW_INBOX, and keeps the last code
        // that is not.
        for (String action : new String[] {"1", "2", "3", "4", "5", "6", "7", "8"}) {
            if (ACTION_TYPE.getEnum(action) == ACTION_TYPE.SHOW_INBOX) {
                showInbox = action;
            } else {
                other = action;
            }
        }
        Bundle inbox = new Bundle();
        inbox.putString("origin", "helpshift");
        inbox.putString("cid", "campaign-1");
        inbox.putString("hsp.a", showInbox);
        // The before-method zeroes only the support count, so this one is zeroed here.
        HelpshiftBridge.sCampaignManualMsgCount = 0;
        push(inbox);
        Bundle launch = new Bundle(inbox);
        launch.putString("hsp.a", other);
        // Only the show-inbox push raises the campaign count; the other is left to the SDK. Native
        // still gets a notification call, with 0.
        push(launch);
        assertEquals(1, HelpshiftBridge.sCampaignManualMsgCount);
        assertArrayEquals(new Object[] {0}, Game.awaitCallNow("notifyReceiveNotification"));

        // In the background the campaign push's cid is kept in the stored tag set.
        game.pause().stop();
        push(launch);
        assertEquals(Arrays.asList("campaign-1"),
                Arrays.asList(app.getSharedPreferences("helpshiftTempKeys", 0).getStringSet("hs_notifications_tags", null).toArray()));
        // A notification posted under that tag is cancelled when the game resumes, and the stored
        // set is removed.
        notifications.notify("campaign-1", 1, new Notification());
        game.start().resume();
        assertNull(shadowOf(notifications).getNotification("campaign-1", 1));
        assertNull(app.getSharedPreferences("helpshiftTempKeys", 0).getStringSet("hs_notifications_tags", null));
    }

    @Test
    public void aPushInstallsTheSdkFromTheStoredKeysAndIsDroppedWithoutThem() throws Exception {
        // In the background, with the bridge not initialized and the app id removed from the
        // stored keys, a push is dropped: the bridge stays uninitialized and no notification
        // appears.
        game.pause().stop();
        HelpshiftBridge.mIsInitialized = false;
        app.getSharedPreferences("helpshiftTempKeys", 0).edit().remove("hsappId").commit();
        push(supportPush());
        assertFalse(HelpshiftBridge.mIsInitialized);
        assertNull(shadowOf(notifications).getNotification("hsSupportTag", 1));

        // With the app id back, the push initializes the SDK from the stored keys and posts the
        // singular text for a count of 1.
        app.getSharedPreferences("helpshiftTempKeys", 0).edit().putString("hsappId", APP_ID).commit();
        push(supportPush());
        assertTrue(HelpshiftBridge.mIsInitialized);
        assertEquals("New message from Support",
                shadowOf(shadowOf(notifications).getNotification("hsSupportTag", 1)).getContentText().toString());
    }

    @Test
    public void pushRegistrationRegistersTheTokenAndARefreshRegistersAgain() throws Exception {
        // Play services provide the token; the counter tallies helpshiftRegistrationComplete local
        // broadcasts.
        PlayServices.install();
        AtomicInteger completed = Game.countLocalBroadcasts("helpshiftRegistrationComplete");

        // Setting up push starts the registration service, which the test then runs by hand.
        HelpshiftBridge.initializePushNotifications("sender-9");
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(HelpshiftRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Game.run(HelpshiftRegistrationIntentService.class, registration);
        Game.await(() -> completed.get() == 1);
        // The token goes into default preferences, prefixed with the sender id, and is marked as
        // sent.
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("token", null);
        assertTrue(token.startsWith("sender-9:"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("helpshiftSentTokenToServer", false));

        // A token refresh starts registration again, which stores a different token.
        Game.run(HelpshiftInstanceIDListenerService.class, new Intent());
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(HelpshiftRegistrationIntentService.class.getName(), again.getComponent().getClassName());
        Game.run(HelpshiftRegistrationIntentService.class, again);
        Game.await(() -> completed.get() == 2);
        assertFalse(token.equals(PreferenceManager.getDefaultSharedPreferences(app).getString("token", null)));

        // With an empty sender id the service completes nothing: after a pause for any broadcast
        // to arrive, the count is still 2.
        HelpshiftBridge.mHelpshiftGCMSenderID = "";
        Game.run(HelpshiftRegistrationIntentService.class, new Intent(app, HelpshiftRegistrationIntentService.class));
        Thread.sleep(200);
        Game.await(() -> true);
        assertEquals(2, completed.get());
    }

    @Test
    public void inboxDelegatesReportAddedMessagesAndOpenTheGameOnAClick() throws Exception {
        // In the foreground an added inbox message tells native 0; in the background native gets
        // no call.
        new HelpshiftInboxMessageDelegate().inboxMessageAdded(null);
        assertArrayEquals(new Object[] {0}, Game.awaitCallNow("notifyReceiveNotification"));
        game.pause().stop();
        NativeGame.CALLS.clear();
        new HelpshiftInboxMessageDelegate().inboxMessageAdded(null);
        assertTrue(NativeGame.CALLS.isEmpty());

        // A click on an inbox push starts BootActivity from the bridge's context, carrying the
        // support tag and a bundle that marks it as a campaign with the message id.
        HelpshiftBridge.mContext = app;
        HelpshiftBridge.getInboxPushNotificationDelegate().onInboxMessagePushNotificationClicked("message-5");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("hsSupportTag", started.getStringExtra("hsSupportTag"));
        Bundle data = started.getBundleExtra("hsNotificationJsonData");
        assertTrue(data.getBoolean("campaign"));
        assertEquals("message-5", data.getString("messageIdentifier"));
    }
}
