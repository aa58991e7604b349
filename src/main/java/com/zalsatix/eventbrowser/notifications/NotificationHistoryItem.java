package com.zalsatix.eventbrowser.notifications;

/**
 * One past push notification of the user.
 */
public class NotificationHistoryItem {
}
