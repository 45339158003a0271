package com.norlania;

/**
 * The intent extras that carry a local notification from LocalNotification through
 * LocalNotificationReciever to LocalNotificationService.
 */
public interface LocalNotificationIntentExtras {
    String EXTRA_TITLE = "local-notification-title";
    String EXTRA_MESSAGE = "local-notification-message";
    String EXTRA_SOUND = "local-notification-sound";
    String EXTRA_TAG = "local-notification-tag";
    String EXTRA_ID = "local-notification-id";
    String EXTRA_VIBRATION = "local-notification-vibration";
    String EXTRA_LAYOUT_PREFIX = "local-notification-layout-prefix";
}
