/*
 * Robolectric tests of scheduled local notifications. LocalNotification.schedule sets an exact
 * RTC_WAKEUP alarm keyed by a tag and id pair, with the delay and repeat interval given in
 * seconds. When the alarm fires, the receiver starts LocalNotificationService, which posts the
 * notification and stops itself. Every path must end with no wake lock held. Alarms are read from
 * the shadow AlarmManager, and their saved intents are replayed by hand.
 */
package com.norlania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.PowerManager;

import com.midara.city.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import support.Game;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void launch() {
        Game.launch();
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
    }

    private List<ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    /** The alarm goes off: Android delivers it to the receiver, which starts the service. */
    private Intent receive(ScheduledAlarm alarm) {
        new LocalNotificationReciever().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Starts the service with the intent the receiver produced and waits until it calls stopSelf.
     * It then destroys the service and requires that the latest wake lock has been released.
     */
    private void fire(ScheduledAlarm alarm) throws Exception {
        final ServiceController<LocalNotificationService> service =
                Robolectric.buildService(LocalNotificationService.class, receive(alarm)).create().startCommand(0, 1);
        Game.await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aScheduledNotificationIsPostedWhenItsAlarmFires() throws Exception {
        long now = System.currentTimeMillis();
        LocalNotification.schedule("Crops ready", "Harvest now", "raw/rooster", 60, "farm", 3, 0, false, "local");
        ScheduledAlarm alarm = scheduled().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The delay is in seconds: 60 gives a trigger of about now + 60000 ms, allowing 5 s for
        // scheduling time.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 60000)) < 5000);
        // A repeat interval of 0 means a one-shot alarm.
        assertEquals(0, alarm.getIntervalMs());

        fire(alarm);
        Notification n = shadowOf(notifications).getNotification("farm", 3);
        assertEquals("Crops ready", shadowOf(n).getContentTitle().toString());
        assertEquals("Harvest now", shadowOf(n).getContentText().toString());
        // The small icon is looked up by the drawable name "sb_ico" in the app's package.
        assertEquals(app.getResources().getIdentifier("sb_ico", "drawable", app.getPackageName()), n.getSmallIcon().getResId());
        assertEquals(Uri.parse("android.resource://com.midara.city/raw/rooster"), n.sound);
        assertArrayEquals(new long[] {-1}, n.vibrate);
        assertEquals(R.layout.local_notification, n.contentView.getLayoutId());
    }

    @Test
    public void withoutSoundOrLayoutTheDefaultsAreUsed() throws Exception {
        // A null sound and the "none" layout prefix fall back to the default sound and vibration
        // and to a layout other than the local one.
        LocalNotification.schedule("Daily bonus", "Come back", null, 1, "bonus", 1, 0, true, "none");
        fire(scheduled().get(0));
        Notification n = shadowOf(notifications).getNotification("bonus", 1);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE,
                n.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        assertNotEquals(R.layout.local_notification, n.contentView.getLayoutId());
    }

    /**
     * A second start arrives before the first has stopped, and the first wake lock must also be
     * released, not only the latest one.
     */
    @Test
    public void aSecondStartBeforeTheServiceStopsLeavesNoWakeLockHeld() throws Exception {
        LocalNotification.schedule("A", "a", null, 1, "farm", 1, 0, true, "local");
        LocalNotification.schedule("B", "b", null, 1, "shop", 2, 0, true, "local");
        final ServiceController<LocalNotificationService> service =
                Robolectric.buildService(LocalNotificationService.class, receive(scheduled().get(0))).create().startCommand(0, 1);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // The same service instance receives a second start command with start id 2.
        service.withIntent(receive(scheduled().get(1))).startCommand(0, 2);
        Game.await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Scheduling the same tag and id again replaces the pending alarm and its message. A different
     * id or a different tag adds a separate alarm.
     */
    @Test
    public void theSamePairReplacesItsAlarmAndOtherPairsStandApart() {
        LocalNotification.schedule("A", "first", null, 10, "farm", 1, 0, true, "local");
        LocalNotification.schedule("A", "second", null, 20, "farm", 1, 0, true, "local");
        assertEquals(1, scheduled().size());
        assertEquals("second", shadowOf(scheduled().get(0).operation).getSavedIntent().getStringExtra("local-notification-message"));

        LocalNotification.schedule("B", "other id", null, 10, "farm", 2, 0, true, "local");
        LocalNotification.schedule("C", "other tag", null, 10, "shop", 1, 3600, true, "local");
        assertEquals(3, scheduled().size());
        // The third alarm was scheduled with a repeat of 3600 seconds, which is stored as 3600 *
        // 1000 ms.
        assertEquals(3600 * 1000L, scheduled().get(2).getIntervalMs());
    }

    /**
     * cancel(tag, id) removes both the posted notification and the alarm of that pair.
     * clearDelivered removes posted notifications but leaves the remaining alarm scheduled.
     */
    @Test
    public void cancelRemovesThePairsNotificationAndAlarmAndClearDeliveredKeepsAlarms() throws Exception {
        LocalNotification.schedule("A", "a", null, 1, "farm", 1, 0, true, "local");
        fire(scheduled().get(0));
        LocalNotification.schedule("B", "b", null, 1, "shop", 2, 0, true, "local");
        fire(scheduled().get(1));
        assertEquals(2, shadowOf(notifications).size());

        LocalNotification.cancel("farm", 1);
        assertNull(shadowOf(notifications).getNotification("farm", 1));
        assertEquals(1, scheduled().size());

        LocalNotification.clearDelivered();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1, scheduled().size());
    }
}
