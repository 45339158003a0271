/*
 * Robolectric tests that drive the push-notification bridge through its whole path. Registration
 * hands a device token to native code, and an incoming push bundle is either posted as a system
 * notification or passed silently to native, depending on whether the game is in the background.
 * Tapping a posted notification relaunches BootActivity with the push data. Each test releases and
 * re-initializes the static NotificationBridge with sender "sender-1" so bridge state from an
 * earlier test does not carry over. Pushes are built by push(), fed in through deliver(), and
 * observed through NativeGame's recorded calls and the shadow NotificationManager.
 */
package com.midara.pushNotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.midara.city.BootActivity;
import com.midara.city.R;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import support.Game;
import support.PlayServices;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private NotificationManager notifications;
    /**
     * Launched in setup; tests call pause().stop() on it to put the game in the background before
     * delivering a push.
     */
    private ActivityController<BootActivity> game;

    @Before
    public void launch() {
        // Release comes first so that initialize starts from empty static state; the sender id
        // matches the "from" value that push() writes.
        NotificationBridge.release();
        NotificationBridge.initialize("sender-1");
        game = Game.launch();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void release() {
        NotificationBridge.release();
    }

    /**
     * Builds a bundle carrying the keys the game's pushes use; a bundle lacking "from" and "hg" is
     * ignored, as the foreground test shows. The id feeds the derived values and the notification
     * id, e.g. push("77") gives tracking id "track-77" and reward "reward-77", and is posted as
     * notification 77. The title is left empty; the background test shows the posted notification
     * then has the title "City".
     */
    private static Bundle push(String id) {
        Bundle data = new Bundle();
        data.putString("from", "sender-1");
        data.putString("hg", "1");
        data.putString("hgNotificationMessage", "Your crops are ready");
        data.putString("hgNotificationTitle", "");
        data.putString("hgNotificationId", id);
        data.putString("hgNotificationTrackingId", "track-" + id);
        data.putString("hgNotificationTokenReward", "reward-" + id);
        data.putString("hgNotificationGroupId", "group-a");
        return data;
    }

    /**
     * Runs the listener service with the bundle as the intent's extras, as an incoming message
     * would arrive.
     */
    private void deliver(Bundle data) {
        Game.run(MidaraGcmListenerService.class, new Intent(app, MidaraGcmListenerService.class).putExtras(data));
    }

    /**
     * Enabling push must start the registration service as the next started service; the test runs
     * that service itself and then waits for the first argument of the native token call.
     */
    private String registerAndGetToken() throws Exception {
        NotificationBridge.enablePushNotifications(true);
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(MidaraRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Game.run(MidaraRegistrationIntentService.class, registration);
        return (String) Game.awaitCall("nativeSetDeviceToken")[0];
    }

    /**
     * A first registration, then a token refresh, then a registration with Play services removed.
     */
    @Test
    public void registrationSendsTheTokenToNativeAndARefreshRegistersAgain() throws Exception {
        PlayServices.install();
        // Counts "registrationComplete" local broadcasts so that each registration attempt,
        // whether it succeeds or fails, can be awaited.
        AtomicInteger completed = Game.countLocalBroadcasts("registrationComplete");

        String token = registerAndGetToken();
        assertEquals(true, Game.awaitCallNow("nativeNotificationGpsChecked")[0]);
        assertTrue(token.startsWith("sender-1:"));
        Game.await(() -> completed.get() == 1);
        // The default is false, so reading true proves the flag was written on success.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));

        // The instance-ID listener starts registration again, and running that started service
        // yields a second, different token.
        Game.run(MidaraInstanceIDListenerService.class, new Intent());
        Game.run(MidaraRegistrationIntentService.class, shadowOf(app).getNextStartedService());
        Game.await(() -> NativeGame.calls("nativeSetDeviceToken").size() == 2);
        assertNotEquals(token, NativeGame.calls("nativeSetDeviceToken").get(1)[0]);

        // Play services gone when the token is fetched: registration fails and says so
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        Game.run(MidaraRegistrationIntentService.class, new Intent(app, MidaraRegistrationIntentService.class));
        // A count of 3 means the first registration, the refresh and this failed attempt each sent
        // one broadcast.
        Game.await(() -> completed.get() == 3);
        // The default is true here, so reading false proves the failure wrote the flag as false
        // rather than leaving it unset.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", true));
        NotificationBridge.disablePushNotifications();
    }

    @Test
    public void withoutPlayServicesNativeIsToldAndTheUserShownTheError() throws Exception {
        // Forces the private static up-to-date flag to false through reflection to stand for
        // outdated Play services. Native must then get false, an error dialog must show, and no
        // registration service may start.
        java.lang.reflect.Field upToDate = NotificationBridge.class.getDeclaredField("isGoogleServicesUpToDate");
        upToDate.setAccessible(true);
        upToDate.set(null, false);
        NotificationBridge.enablePushNotifications(true);
        assertEquals(false, Game.awaitCall("nativeNotificationGpsChecked")[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void inTheBackgroundAPushIsShownWithTheLocalLayoutAndItsTapLaunchesTheGame() throws Exception {
        // In the background the push is posted as a notification instead of going straight to
        // native code.
        game.pause().stop();
        deliver(push("77"));
        Notification n = shadowOf(notifications).getNotification(77);
        assertEquals("City", shadowOf(n).getContentTitle().toString());
        assertEquals("Your crops are ready", shadowOf(n).getContentText().toString());
        assertEquals(R.layout.local_notification, n.contentView.getLayoutId());
        // Masks defaults down to the sound and vibrate bits so that other default flags do not
        // affect the check.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE,
                n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

        // The intent saved in the notification's PendingIntent is used to launch a fresh
        // BootActivity, exactly as a tap would.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Clearing recorded calls leaves only the calls made by the tap launch to be counted.
        NativeGame.CALLS.clear();
        ActivityController<BootActivity> launched = Robolectric.buildActivity(BootActivity.class, tap).setup();
        assertTrue(NotificationBridge.isLaunchFromNotification());
        assertEquals("group-a", NotificationBridge.getNotificationGroupId());
        assertEquals("Your crops are ready", new JSONObject(NotificationBridge.getLastNotificationData()).getString("hgNotificationMessage"));
        assertEquals(Arrays.asList("reward-77"), Arrays.asList(StorageUtils.listPushes()));
        // Background taps store tracking ids in the list read with false; the foreground test
        // reads its list with true.
        assertEquals(Arrays.asList("track-77"), Arrays.asList(StorageUtils.listTrackingIds(false)));
        assertEquals(1, NativeGame.calls("nativeNotificationRewardTokenReceived").size());

        // the same intent counts once
        launched.pause().resume();
        assertEquals(1, NativeGame.calls("nativeNotificationRewardTokenReceived").size());
    }

    /**
     * Covers a cold start in which the bridge is not yet initialized when the activity is created,
     * so the tap is only seen on resume.
     */
    @Test
    public void aTapSeenFirstOnResumeIsReportedToNativeOnce() throws Exception {
        game.pause().stop();
        deliver(push("78"));
        Intent tap = shadowOf(shadowOf(notifications).getNotification(78).contentIntent).getSavedIntent();
        // Releasing the bridge here makes the activity start without it, as after a cold start.
        NotificationBridge.release();
        NativeGame.CALLS.clear();

        // the game initializes the bridge during start-up, after the activity was created
        ActivityController<BootActivity> launched = Robolectric.buildActivity(BootActivity.class, tap).create();
        NotificationBridge.initialize("sender-1");
        launched.start().resume();
        // The second argument is false for a tap from the background; the foreground test gets
        // true for the same call.
        assertArrayEquals(new Object[] {"track-78", false}, Game.awaitCallNow("nativeNotificationLaunch"));
        launched.pause().resume();
        // A second resume with the same intent must not report the launch again.
        assertEquals(1, NativeGame.calls("nativeNotificationLaunch").size());
    }

    @Test
    public void downloadedIconsUseTheRemoteLayoutAndSettingsReachTheNextNotification() throws Exception {
        // Serves the app's own icon PNG from a loopback HTTP server on port 0, which picks a free
        // port that is read back below. Setting http.proxyHost and http.proxyPort makes plain-http
        // URL connections in this JVM go through that server, so the icon URL on cdn.game.example
        // is answered locally.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
        HttpServer icons = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        icons.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        icons.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(icons.getAddress().getPort()));
        try {
            // These settings are set before delivery and are checked on the next posted
            // notification.
            NotificationBridge.setSoundFile("raw/horn");
            NotificationBridge.setVibration(false);
            NotificationBridge.setDownloadedLayoutPrefix("local");
            game.pause().stop();
            Bundle data = push("80");
            data.putString("hgNotificationCustomIconUrl", "http://cdn.game.example/icon.png");
            deliver(data);
            // The icon download runs asynchronously, so the test waits for the notification to
            // appear before reading it.
            Game.await(() -> shadowOf(notifications).getNotification(80) != null);
            Notification n = shadowOf(notifications).getNotification(80);
            assertEquals(R.layout.local_notification, n.contentView.getLayoutId());
            // The sound name "raw/horn" becomes an android.resource URI under the app's package.
            assertEquals(Uri.parse("android.resource://com.midara.city/raw/horn"), n.sound);
            assertArrayEquals(new long[] {-1}, n.vibrate);

            // After switching prefixes, a push with an icon gets the remote layout and a push
            // without one gets no custom content view at all.
            NotificationBridge.setDownloadedLayoutPrefix("remote");
            NotificationBridge.setLocalLayoutPrefix("none");
            deliver(data);
            // Redelivering id 80 replaces the posted notification, so the test waits until its
            // layout changes.
            Game.await(() -> shadowOf(notifications).getNotification(80).contentView.getLayoutId() == R.layout.remote_notification);
            deliver(push("81"));
            assertNull(shadowOf(notifications).getNotification(81).contentView);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            icons.stop(0);
        }
    }

    /**
     * Installs an adaptive app icon, then checks only the scaled size. A 200x100 bitmap scaled to
     * the large-icon width w keeps its 2:1 ratio and comes out w by w/2.
     */
    @Test
    public void anImageIsScaledToTheLargeIconAndBadgedAlsoWithAnAdaptiveAppIcon() {
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));
        Bitmap scaled = Utils.getScaledAsNotificationIcon(app, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        int width = (int) app.getResources().getDimension(android.R.dimen.notification_large_icon_width);
        assertEquals(width, scaled.getWidth());
        assertEquals(width / 2, scaled.getHeight());
    }

    /**
     * While the game is in the foreground nothing is posted. The launch is reported with true, the
     * reward is handed over, and the tracking id lands in the list read with true.
     */
    @Test
    public void inTheForegroundAPushPassesSilentlyAndOthersAreIgnored() throws Exception {
        deliver(push("90"));
        assertEquals(0, shadowOf(notifications).size());
        assertArrayEquals(new Object[] {"track-90", true}, Game.awaitCallNow("nativeNotificationLaunch"));
        assertEquals(1, NativeGame.calls("nativeNotificationRewardTokenReceived").size());
        assertEquals(Arrays.asList("track-90"), Arrays.asList(StorageUtils.listTrackingIds(true)));
        assertEquals("group-a", NotificationBridge.getNotificationGroupId());

        // A bundle without the game's keys must cause no notification and no native call, whether
        // the game is in the foreground or the background.
        Bundle other = new Bundle();
        other.putString("message", "not ours");
        NativeGame.CALLS.clear();
        deliver(other);
        game.pause().stop();
        deliver(other);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(NativeGame.CALLS.isEmpty());
    }

    @Test
    public void storedPushDataIsListedAndRemovedAndNotificationsCancelled() {
        StorageUtils.storeRewardToken(game.get(), "r1");
        StorageUtils.storeRewardToken(game.get(), "r2");
        StorageUtils.storeTrackingIds(game.get(), "n1", false);
        StorageUtils.storeTrackingIds(game.get(), "g1", true);
        StorageUtils.removePayload("r1");
        // Removing a payload that was never stored must leave the stored list as it was.
        StorageUtils.removePayload("missing");
        assertEquals(Arrays.asList("r2"), Arrays.asList(StorageUtils.listPushes()));
        StorageUtils.removeTrackingId("n1");
        StorageUtils.removeTrackingId("g1");
        assertEquals(0, StorageUtils.listTrackingIds(false).length);
        assertEquals(0, StorageUtils.listTrackingIds(true).length);

        game.pause().stop();
        for (String id : new String[] {"1", "2", "3"}) {
            deliver(push(id));
        }
        // Posted straight to the manager with a tag, so that cancel(tag, id) has a tagged
        // notification to remove.
        notifications.notify("tagged", 4, new Notification());
        // Cancelling by int id, by string id and by tag plus id each remove one notification,
        // leaving only id 3.
        NotificationUtils.cancel(1);
        NotificationUtils.cancel("2");
        NotificationUtils.cancel("tagged", 4);
        assertEquals(new HashSet<Integer>(Arrays.asList(3)), ids());
        NotificationUtils.cancelAll();
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * Nested bundles become JSON objects, string arrays and lists become JSON arrays, and booleans
     * stay booleans. Once the bundle also holds a Parcelable, the whole result is an empty string,
     * the same as for null input.
     */
    @Test
    public void launchDataTurnsNestedValuesIntoJsonAndOtherTypesIntoNothing() throws Exception {
        Bundle inner = new Bundle();
        inner.putInt("level", 3);
        Bundle data = new Bundle();
        data.putString("hg", "1");
        data.putBoolean("vip", true);
        data.putBundle("progress", inner);
        data.putStringArray("items", new String[] {"axe", "seed"});
        data.putStringArrayList("friends", new java.util.ArrayList<String>(Arrays.asList("ann")));
        JSONObject json = new JSONObject(Utils.convertData(data));
        assertEquals(3, json.getJSONObject("progress").getInt("level"));
        assertTrue(json.getBoolean("vip"));
        assertEquals("seed", json.getJSONArray("items").getString(1));
        assertEquals("ann", json.getJSONArray("friends").getString(0));

        data.putParcelable("intent", new Intent());
        assertEquals("", Utils.convertData(data));
        assertEquals("", Utils.convertData(null));
    }

    /**
     * Collects the ids of active notifications, ignoring tags, so the tagged notification 4 counts
     * only by its id.
     */
    private HashSet<Integer> ids() {
        HashSet<Integer> ids = new HashSet<Integer>();
        for (android.service.notification.StatusBarNotification s : notifications.getActiveNotifications()) {
            ids.add(s.getId());
        }
        return ids;
    }
}
