/*
 * Keeps a static snapshot of the active notifications and broadcasts NOTIFICATIONS_LIST_CHANGED
 * when the listener connects or a notification is posted or removed. MainActivity reads the
 * snapshot through getNotifications after that broadcast, and the array is always refreshed before
 * the broadcast is sent.
 */
package com.selvidex.ap37;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class MainNotificationListener extends NotificationListenerService {
  public static final String NOTIFICATIONS_LIST_CHANGED = "notifications_list_changed";

  static StatusBarNotification[] notifications = {};

  /**
   * If getActiveNotifications throws, the snapshot becomes an empty array instead of keeping stale
   * entries.
   */
  private void updateCurrentNotifications() {
    try {
      notifications = getActiveNotifications();
    } catch (Exception e) {
      e.printStackTrace();
      notifications = new StatusBarNotification[0];
    }
  }

  @Override
  public void onListenerConnected() {
    super.onListenerConnected();

    updateCurrentNotifications();
    sendBroadcast(new Intent(NOTIFICATIONS_LIST_CHANGED));
  }

  @Override
  public void onNotificationPosted(StatusBarNotification sbn) {
    updateCurrentNotifications();
    sendBroadcast(new Intent(NOTIFICATIONS_LIST_CHANGED));
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification sbn) {
    updateCurrentNotifications();
    sendBroadcast(new Intent(NOTIFICATIONS_LIST_CHANGED));
  }

  public static StatusBarNotification[] getNotifications() {
    return notifications;
  }
}
