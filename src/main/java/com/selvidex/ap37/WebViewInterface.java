/*
 * Exposes methods to the launcher's JavaScript for drawing text on the activity's character-cell
 * canvas, reading screen size in cells, date and battery, and listing apps and notifications as
 * JSON strings. The id in those strings is the index into the activity's current array, so opening
 * by id works only against that same array. setInterval stores each Timeout in intervals and each
 * Timer it creates in timers. Timer ticks arrive on a background thread and are handed to the UI
 * thread, where the callback runs in the WebView.
 */
package com.selvidex.ap37;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.graphics.Color;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WebViewInterface {
  MainActivity activity;

  List<Timer> timers = new ArrayList<>();
  List<Timeout> intervals = new ArrayList<>();

  public WebViewInterface(MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public void print(int x, int y, String text, String color) {
    // Cells become pixels by multiplying: with charWidth 10, x 2 starts at pixel 20. The rect
    // fills every cell the text will cover with activity.paint first, so old text there is
    // overdrawn, while text outside those cells stays.
    int left = x * activity.charWidth;
    int top = y * activity.charHeight;
    activity.canvas.drawRect(
      left, top,
      left + text.length() * activity.charWidth, top + activity.charHeight,
      activity.paint
    );
    activity.textPaint.setColor(Color.parseColor(color));
    // The font's top metric is negative, so subtracting it moves the baseline down and keeps the
    // glyphs inside the cell row instead of above it.
    activity.canvas.drawText(text, left, top - activity.textPaint.getFontMetrics().top, activity.textPaint);
    activity.imageView.postInvalidate();
  }

  @JavascriptInterface
  public int getScreenWidth() {
    return activity.charsPerLine;
  }

  @JavascriptInterface
  public int getScreenHeight() {
    return activity.charsPerColumn;
  }

  @JavascriptInterface
  public void setTextSize(int size) {
    activity.setTextSize(size);
    activity.imageView.postInvalidate();
  }

  @JavascriptInterface
  public String getDateString() throws JSONException {
    Calendar now = Calendar.getInstance();
    return new JSONObject()
      .put("year", now.get(Calendar.YEAR))
      .put("month", now.get(Calendar.MONTH) + 1)
      .put("day", now.get(Calendar.DAY_OF_MONTH))
      .put("hour", now.get(Calendar.HOUR_OF_DAY))
      .put("minute", now.get(Calendar.MINUTE))
      .put("second", now.get(Calendar.SECOND))
      .toString();
  }

  @JavascriptInterface
  public int getBatteryLevel() {
    return activity.getBatteryLevel();
  }

  @JavascriptInterface
  public String getAppsString() throws JSONException {
    JSONArray list = new JSONArray();
    for (int i = 0; i < activity.apps.length; i++) {
      App app = activity.apps[i];
      // The array index doubles as id, which openApp later uses to index the same array.
      list.put(new JSONObject()
        .put("id", i)
        .put("name", app.name)
        .put("packageName", app.packageName));
    }
    return list.toString();
  }

  @JavascriptInterface
  public void openApp(int id) {
    App app = activity.apps[id];
    // Pinned shortcuts start through LauncherApps for the current user instead of through an
    // intent.
    if (app.shortcut) {
      activity.getSystemService(LauncherApps.class).startShortcut(
        app.packageName, app.shortcutId, null, null, android.os.Process.myUserHandle()
      );
      return;
    }

    Intent intent;
    // When a package has several launcher activities, the component is named so that the chosen
    // one opens; otherwise the package's own launch intent is used.
    if (app.duplicatedPackageName) {
      intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.setComponent(new ComponentName(app.packageName, app.activityName));
    } else {
      intent = activity.packageManager.getLaunchIntentForPackage(app.packageName);
    }
    // NEW_TASK opens the app in its own task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.startActivity(intent);
  }

  @JavascriptInterface
  public String getNotificationsString(boolean grouped) throws JSONException {
    Map<String, JSONObject> groups = new LinkedHashMap<>();
    JSONArray list = new JSONArray();
    for (int i = 0; i < activity.notifications.length; i++) {
      Notification notification = activity.notifications[i];
      JSONObject group = groups.get(notification.packageName);
      // Ungrouped, every notification gives its own entry. Grouped, the first notification from a
      // package makes the entry, with its index as id and the app name, and later ones only raise
      // its count. For example, mail, chat, chat gives two entries with counts 1 and 2 and ids 0
      // and 1.
      if (!grouped) {
        list.put(new JSONObject()
          .put("id", i)
          .put("name", notification.name)
          .put("packageName", notification.packageName));
      } else if (group != null) {
        group.put("count", group.getInt("count") + 1);
      } else {
        group = new JSONObject()
          .put("id", i)
          .put("name", getAppName(notification.packageName))
          .put("packageName", notification.packageName)
          .put("count", 1);
        groups.put(notification.packageName, group);
        list.put(group);
      }
    }
    return list.toString();
  }

  private String getAppName(String packageName) {
    for (App app : activity.apps) {
      if (app.packageName.equals(packageName)) {
        return app.name;
      }
    }
    // Falls back to the package name when no listed app has that package.
    return packageName;
  }

  @JavascriptInterface
  public void openNotification(int id) throws PendingIntent.CanceledException {
    activity.notifications[id].contentIntent.send();
  }

  @JavascriptInterface
  public boolean notificationsActive() {
    return activity.notificationsActive;
  }

  @JavascriptInterface
  public void setInterval(String callback, int time) {
    Timeout timeout = new Timeout(callback, time);
    intervals.add(timeout);
    // The first run comes after one full period, not at once.
    startInterval(timeout, time);
  }

  /**
   * Takes the first delay apart from the period, so a stored Timeout can be scheduled with a delay
   * other than its period; every call adds a new Timer to timers.
   */
  public void startInterval(final Timeout timeout, int delay) {
    Timer timer = new Timer();
    timers.add(timer);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // lastRun is set on the timer thread, before the callback is queued to the UI thread.
        timeout.lastRun = System.currentTimeMillis();
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // WebView methods must be called on the UI thread, which is why the timer thread posts
            // through runOnUiThread.
            activity.webView.evaluateJavascript(timeout.callback, null);
          }
        });
      }
    }, delay, timeout.time);
  }
}
