/*
 * Holds what the launcher keeps of a status-bar notification: its title, posting package and tap
 * intent.
 */
package com.selvidex.ap37;

import android.app.PendingIntent;

public class Notification {
  String name;
  String packageName;
  PendingIntent contentIntent;

  public Notification(String name, String packageName, PendingIntent contentIntent) {
    this.name = name;
    this.packageName = packageName;
    this.contentIntent = contentIntent;
  }
}
