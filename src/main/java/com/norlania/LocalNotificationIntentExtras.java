package com.norlania;

/**
 * Marks the classes that pass a local notification on through the "local-notification-*" intent
 * extras: LocalNotification, LocalNotificationReciever and LocalNotificationService.
 */
public interface LocalNotificationIntentExtras {
}
