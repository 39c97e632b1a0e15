/*
 * Full-screen launcher that draws a character grid onto one bitmap and leaves what is drawn to a
 * JavaScript script running in a WebView that is never put on screen. onCreate measures the
 * display, sizes the grid through setTextSize, loads the installed apps, then loads the stored or
 * bundled script, which reaches Java through the object exposed as ap37. Taps, package changes and
 * notification broadcasts reach the script by calling its registered callbacks with
 * evaluateJavascript. onResume and onPause pair up the notification receiver and stop or restart
 * the script's timers, and a long press opens the source editor.
 */
package com.selvidex.ap37;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;

public class MainActivity extends Activity {
  SharedPreferences preferences;

  float density;
  int screenWidth;
  int screenHeight;
  /**
   * Grid size in character cells, derived in setTextSize from the screen size and the cell size.
   */
  int charsPerLine;
  int charsPerColumn;
  /**
   * Cell size in pixels; zero until setTextSize has run, which the touch handler checks before
   * dividing.
   */
  int charWidth;
  int charHeight;

  ImageView imageView;
  Canvas canvas;
  Paint paint;
  TextPaint textPaint;

  /**
   * Grid cell of the last ACTION_DOWN; -10 means no press is in progress and is far enough from
   * any real cell that an ACTION_UP without a matching down fails the two-cell check.
   */
  int touchDownX = -10;
  int touchDownY = -10;

  FirebaseAnalytics firebaseAnalytics;

  SourceEditor sourceEditor;

  int textSize;

  WebView webView;
  WebViewInterface webViewInterface;
  BroadcastReceiver appsUpdateReceiver;

  /**
   * Latest filtered notifications, replaced as a whole by updateNotification; starts as an empty
   * array rather than null.
   */
  Notification[] notifications = {};

  PackageManager packageManager;
  /**
   * Launcher activities plus pinned shortcuts, sorted by label and rebuilt by fetchApps.
   */
  App[] apps;

  /**
   * Set in onResume from whether this package is an enabled notification listener.
   */
  boolean notificationsActive = false;
  NotificationUpdateReceiver notificationUpdateReceiver = new NotificationUpdateReceiver();

  /**
   * Script text loaded at startup, either the user file or the bundled default.
   */
  String js;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // These private preferences cache app labels for fetchApps, so they must exist before
    // fetchApps runs below.
    preferences = getSharedPreferences("ap37", MODE_PRIVATE);

    // Obtain the FirebaseAnalytics instance.
    firebaseAnalytics = FirebaseAnalytics.getInstance(this);

    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    // getRealMetrics reports the whole physical display, including areas normally taken by system
    // bars, which matches the immersive mode set in hideSystemUI.
    display.getRealMetrics(metrics);
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;

    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    density = displayMetrics.density;

    // When the system starts this activity to confirm a pin-shortcut request (API 26+), a valid
    // request is accepted without asking, so the shortcut is pinned and later listed by
    // fetchShortcuts, which queries pinned shortcuts only.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && 
      getIntent().getAction() != null && 
      getIntent().getAction().equals(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)
    ) {
      LauncherApps launcherApps = getSystemService(LauncherApps.class);
      if (launcherApps != null) {
        LauncherApps.PinItemRequest pinItemRequest = launcherApps.getPinItemRequest(getIntent());
        if (pinItemRequest.isValid()) {
            pinItemRequest.accept();
        }
      }
    }

    // One screen-sized bitmap backs the whole display; the canvas drawing into it is shared with
    // setTextSize, which clears it.
    Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(bitmap);
    canvas.drawColor(Color.BLACK);

    imageView = new ImageView(this);
    imageView.setImageBitmap(bitmap);

    imageView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Before setTextSize has sized the cells, pixel positions cannot be turned into cells
        // without dividing by zero.
        if (charWidth == 0 || charHeight == 0) {
          return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          // Pixel positions become grid cells, e.g. with charWidth 18 a touch at x=100 becomes
          // column 5.
          touchDownX = (int) event.getX() / charWidth;
          touchDownY = (int) event.getY() / charHeight;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
          touchDownX = -10;
          touchDownY = -10;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          int y = (int) event.getY() / charHeight;
          int x = (int) event.getX() / charWidth;

          // A tap counts only if the finger lifts within two cells of where it went down: down at
          // column 5 and up at column 7 passes, up at column 8 is ignored. The script receives the
          // down position.
          if (Math.abs(y - touchDownY) > 2 || Math.abs(x - touchDownX) > 2) {
            return false;
          }

          webView.evaluateJavascript("if(ap37.onTouchCallback) { ap37.onTouchCallback("+ touchDownX +","+ touchDownY +"); }", null);
        }

        // Returning false leaves the event to the view's own handling, so the long press for the
        // context menu still works.
        return false;
      }
    });

    // A long press on the screen opens the source editor through onCreateContextMenu rather than
    // showing a real menu.
    registerForContextMenu(imageView);

    setContentView(imageView);

    paint = new Paint();
    paint.setColor(Color.BLACK);
    textPaint = new TextPaint();
    textPaint.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/telegren.ttf"));
    textPaint.setAntiAlias(true);
    // Sizes the grid at 11 scaled units, which needs canvas, paint and textPaint to be created
    // first.
    setTextSize(11);

    // Init list of installed apps.
    fetchApps();

    // Initialize the webView that runs the launcher script.
    webView = new WebView(this);

    // Enable JavaScript.
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setAllowContentAccess(true);
    webSettings.setAllowUniversalAccessFromFileURLs(true);

    // Bind js functions to Android code.
    webViewInterface = new WebViewInterface(this);
    // The interface appears to the page as the global ap37, which loadJS extends with JSON helpers
    // and callback setters.
    webView.addJavascriptInterface(webViewInterface, "ap37");
    
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage cmsg) {
        // Only script errors are shown. The text, prefixed with its line number, is cut into up to
        // three rows of charsPerLine characters, printed in red from row 3, then logged as a
        // js_error analytics event. With 40 characters per line, a 95-character error prints as
        // rows of 40, 40 and 15 characters, and anything past 120 characters is not shown.
        if (cmsg.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
          int y = 3;

          String error = cmsg.lineNumber() + ": " + cmsg.message();
          int lines = (int) Math.ceil((float) error.length() / charsPerLine);
          for (int i = 0; i < 3 && i < lines; i++) {
            webViewInterface.print(
              0, y + i, 
              error.substring(
                i * charsPerLine, 
                Math.min(i * charsPerLine + charsPerLine, error.length())
              ), 
              "#ff3333"
            );
          }

          Bundle params = new Bundle();
          params.putString("js_error", "29 | " + error);
          firebaseAnalytics.logEvent("js_error", params);
        }

        return super.onConsoleMessage(cmsg);
      }
    });

    // Load the script either from the file system or the default one.
    js = getStoredJS();
    // The stored user script wins; getStoredJS returns null when storage is unavailable, the file
    // is missing or reading fails.
    if (js == null) {
      js = getDefaultJS();
    }
    loadJS(js);

    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
    filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
    // Package broadcasts carry package: data URIs, so without this scheme the filter would match
    // none of them.
    filter.addDataScheme("package");
    appsUpdateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The apps array is rebuilt before the script is notified, so its callback sees the new
        // list.
        fetchApps();
        webView.evaluateJavascript(
          "if(ap37.onAppsCallback) { ap37.onAppsCallback(); }", 
          null
        );
      }
    };
    registerReceiver(appsUpdateReceiver, filter);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Reapplied on every resume so the bars are hidden again whenever the launcher returns.
    hideSystemUI();

    // Notifications
    if(notificationsAreEnabled()) {
      updateNotification();
      notificationsActive = true;
    } else {
      notificationsActive = false;
    }

    // The overload that takes an export flag exists only from API 33, so older versions use the
    // two-argument one. This registration is undone in onPause.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(notificationUpdateReceiver,
        new IntentFilter(MainNotificationListener.NOTIFICATIONS_LIST_CHANGED),
        Context.RECEIVER_EXPORTED);
    } else {
      registerReceiver(notificationUpdateReceiver,
        new IntentFilter(MainNotificationListener.NOTIFICATIONS_LIST_CHANGED));
    }

    // onPause cancelled every timer, so each interval restarts with whatever remained of its
    // period. With time 1000 ms and a last run 300 ms ago the delay is 700; a last run 1500 ms ago
    // gives 0, so it fires at once.
    if (!webViewInterface.intervals.isEmpty()) {
      for (Timeout timeout : webViewInterface.intervals) {
        int elapsed = (int) (System.currentTimeMillis() - timeout.lastRun);
        if (elapsed > timeout.time) {
          webViewInterface.startInterval(timeout, 0);
        } else {
          webViewInterface.startInterval(timeout, timeout.time - elapsed);
        }
      }
    }

    // Resumes the WebView's own JavaScript timers, which onPause paused.
    webView.resumeTimers();
    webView.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Java timers are cancelled and WebView timers paused so the script does no work while the
    // launcher is hidden; onResume restarts both.
    clearTimers();
    webView.pauseTimers();
    webView.onPause();

    // Must mirror the registration in onResume, because unregistering a receiver that is not
    // registered throws.
    unregisterReceiver(notificationUpdateReceiver);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Pairs with the registration at the end of onCreate.
    unregisterReceiver(appsUpdateReceiver);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // A new editor is created on every long press and kept until back is pressed.
    sourceEditor = new SourceEditor(this);
    sourceEditor.open();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    // Only a granted result for request code 1 triggers a save through the editor opened by the
    // long press.
    if (
      requestCode == 1 &&
      grantResults.length > 0 && 
      grantResults[0] == PackageManager.PERMISSION_GRANTED
    ) {
      sourceEditor.saveToFile();
    }
  }

  @Override
  public void onBackPressed() {
    // Back only closes an open editor; super is not called, so back never leaves the launcher.
    if (sourceEditor != null) {
      sourceEditor.close();
      sourceEditor = null;
    }
  }

  private String getStoredJS() {
    // Removable external storage that is not mounted has no file to read, so the caller falls back
    // to the bundled script.
    if (
      Environment.isExternalStorageRemovable() &&
      !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
    ) {
      return null;
    }

    File rootPath = getExternalFilesDir(null);
    // The user script is user_script.js in this app's external files directory.
    File file = new File(rootPath + "/user_script.js");
    if (!file.exists()) {
      return null;
    }

    String script = "";

    try (FileInputStream fileInputStream = new FileInputStream(file);
      BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream))) {

      String line = reader.readLine();
      while (line != null) {
        // Every line, the last one included, gets a trailing newline, so a file holding lines "a"
        // and "b" yields "a\nb\n".
        script += line + '\n';
        line = reader.readLine();
      }
    } catch (IOException e) {
      e.printStackTrace();
      // A read error counts as having no stored script.
      return null;
    }

    return script;
  }

  public String getDefaultJS() {
    String script = "";

    try (InputStream inputStream = getResources().openRawResource(R.raw.script);
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {

      String line = reader.readLine();
      while (line != null) {
        script += line + '\n';
        line = reader.readLine();
      }
    } catch (IOException e) {
      // A failed read returns whatever was read so far, possibly an empty string; the result is
      // never null.
      e.printStackTrace();
    }

    return script;
  }

  public void loadJS(String script) {
    // The previous script's Java-side timers are cancelled first so they cannot fire into the new
    // page.
    clearTimers();
    webView.loadUrl("about:blank");
    // The wrapper defines helpers before the user script so the script can call them. The getters
    // parse JSON strings returned by the Java interface, and the set...Listener functions only
    // store a callback on ap37, which Java later invokes after checking that it exists.
    webView.loadDataWithBaseURL("file://", "<html>" +
      "<script>" +
        "ap37.getDate = function() { return JSON.parse(ap37.getDateString()); };" +
        "ap37.getApps = function() { return JSON.parse(ap37.getAppsString()); };" +
        "ap37.getNotifications = function() { return JSON.parse(ap37.getNotificationsString(false)); };" +
        "ap37.getNotificationGroups = function() { return JSON.parse(ap37.getNotificationsString(true)); };" +
        "ap37.setOnTouchListener = function(callback) { ap37.onTouchCallback = callback; };" +
        "ap37.setOnNotificationsListener = function(callback) { ap37.onNotificationsCallback = callback; };" +
        "ap37.setOnAppsListener = function(callback) { ap37.onAppsCallback = callback; };" +
        script +
      "</script>" +
      "</html>",
    null, "UTF-8", null);
  }

  public void setTextSize(int size) {
    // Clears the whole canvas with the black paint, because any existing text was laid out for the
    // old cell size.
    canvas.drawRect(0, 0, screenWidth, screenHeight, paint);

    // Scaled by display density: 11 at density 2.75 gives 30.25, rounded to 30 pixels.
    textSize = Math.round(size * density);
    textPaint.setTextSize(textSize);

    float[] widths = { 0 };
    // The width of "M" is taken as the width of every cell.
    textPaint.getTextWidths("M", 0, 1, widths);

    Paint.FontMetrics metrics = textPaint.getFontMetrics();

    charWidth = (int) widths[0];
    // Cell height is the full font box plus leading, so rows do not overlap.
    charHeight = (int) Math.floor(metrics.bottom - metrics.top + metrics.leading);

    // Partial cells are dropped, e.g. 1080 pixels at 18 per cell gives 60 columns.
    charsPerLine = (int) Math.floor((float) screenWidth / charWidth);
    charsPerColumn = (int) Math.floor((float) screenHeight / charHeight);
  }

  /**
   * Cancels every Timer the interface holds and empties that list; the intervals list is left as
   * it is, which lets onResume restart them.
   */
  private void clearTimers() {
    for (Timer timer : webViewInterface.timers) {
      timer.cancel();
    }
    webViewInterface.timers.clear();
  }

  public void fetchApps() {
    packageManager = getPackageManager();

    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    // Every activity that can appear in a launcher, possibly several per package.
    List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0);

    ArrayList<App> appsList = new ArrayList<>();

    SharedPreferences.Editor editor = preferences.edit();

    for (int i = 0; i < pkgAppsList.size(); i++) {
      ResolveInfo info = pkgAppsList.get(i);
      String packageName = info.activityInfo.applicationInfo.packageName;
      String activityName = info.activityInfo.name;

      // Labels are cached under label-<package>-<activity> and reused as they are, so loadLabel
      // runs only for activities not seen before.
      String name = preferences.getString("label-" + packageName + "-" + activityName, null);
      if (name == null) {
        name = info.loadLabel(packageManager).toString();
        editor.putString("label-" + packageName + "-" + activityName, name);
      }

      appsList.add(new App(
        packageName,
        activityName,
        name
      ));

      // Index i of appsList is this entry because exactly one item is added per iteration. Any
      // earlier entry with the same package marks both: activities at indices 2 and 5 of one
      // package are both flagged when i is 5.
      for (int j = 0; j < i; j++) {
        if (appsList.get(j).packageName.equals(appsList.get(i).packageName)) {
          appsList.get(j).duplicatedPackageName = true;
          appsList.get(i).duplicatedPackageName = true;
        }
      }
    }

    // New labels are written once after the loop rather than once per app.
    editor.apply();

    // Shortcuts are added before sorting so they mix with apps by label; they are not checked for
    // duplicate packages.
    fetchShortcuts(appsList);

    Collections.sort(appsList, new Comparator<App>() {
      @Override
      public int compare(App app1, App app2) {
        if(app1 == null || app2 == null) return -1;
        // Case-insensitive order by label, so "camera" sorts before "Clock".
        return app1.name.toLowerCase().compareTo(app2.name.toLowerCase());
      }
    });

    apps = appsList.toArray(new App[] {});
  }

  private void fetchShortcuts(ArrayList<App> appsList) {
    // Shortcut queries need API 25, and hasShortcutHostPermission holds only while this app is the
    // default launcher.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
      LauncherApps launcherApps = getSystemService(LauncherApps.class);

      if (launcherApps != null && launcherApps.hasShortcutHostPermission()) {
        LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery();
        // Only pinned shortcuts are listed, including ones accepted in onCreate.
        query.setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED);

        // Any exception from the query is swallowed, leaving appsList with the activities and any
        // shortcuts added before the failure.
        try {
          List<ShortcutInfo> list = launcherApps.getShortcuts(
            query,
            android.os.Process.myUserHandle()
          );

          if(list != null) {
            for(ShortcutInfo info : list) {
              // The shortcut's target activity supplies the package and class, and shortcutId
              // keeps the id that identifies it within that package.
              String packageName = info.getActivity().getPackageName();
              String activityName = info.getActivity().getClassName();
              String name = info.getShortLabel().toString();

              App app = new App(packageName, activityName, name);
              app.shortcut = true;
              app.shortcutId = info.getId();

              appsList.add(app);
            }
          }
        } catch (Exception e) {
          // Intentionally left blank.
        }
      }
    }
  }

  private void updateNotification() {
    // Nothing changes while the listener's snapshot is null, e.g. after getActiveNotifications
    // returned null.
    if(MainNotificationListener.getNotifications() == null) {
      return;
    }

    StatusBarNotification[] statusBarNotifications = MainNotificationListener.getNotifications();

    ArrayList<Notification> activeNotifications = new ArrayList<>();

    for(int i = 0; i < statusBarNotifications.length; i++) {
      android.app.Notification n = statusBarNotifications[i].getNotification();
      // Minimum-priority notifications and non-clearable ones, such as ongoing notifications, are
      // left out.
      if (n.priority <= android.app.Notification.PRIORITY_MIN || !statusBarNotifications[i].isClearable()) {
        continue;
      }

      String title = null;
      // The title falls back from tickerText to the title, summary text and body extras; a
      // notification with none of them is skipped.
      if(n.tickerText != null) {
        title = n.tickerText.toString();
      } else {
        Object titleExtra = n.extras.get(android.app.Notification.EXTRA_TITLE);
        if(titleExtra == null) {
          titleExtra = n.extras.get(android.app.Notification.EXTRA_SUMMARY_TEXT);
          if(titleExtra == null) {
            titleExtra = n.extras.get(android.app.Notification.EXTRA_TEXT);
          }
        }
        if(titleExtra != null) {
          title = titleExtra.toString();
        }
      }

      if(title == null) {
        continue;
      }

      Notification notification = new Notification(
        title,
        statusBarNotifications[i].getPackageName(),
        n.contentIntent
      );

      activeNotifications.add(notification);
    }

    // The array is swapped as a whole, then the script's callback, if set, is told to re-read it.
    notifications = activeNotifications.toArray(new Notification[] {});

    webView.evaluateJavascript(
      "if(ap37.onNotificationsCallback) { ap37.onNotificationsCallback(); }", 
      null
    );
  }

  private boolean notificationsAreEnabled() {
    String pkgName = getPackageName();
    // The secure setting lists enabled listeners as colon-separated flattened component names such
    // as package/class; any entry in this package means the listener is enabled.
    final String flat = Settings.Secure.getString(
      getContentResolver(),
      "enabled_notification_listeners"
    );
    if (!TextUtils.isEmpty(flat)) {
      final String[] names = flat.split(":");
      for (int i = 0; i < names.length; i++) {
        final ComponentName cn = ComponentName.unflattenFromString(names[i]);
        if (cn != null && TextUtils.equals(pkgName, cn.getPackageName())) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Refreshes the snapshot on each broadcast from MainNotificationListener while the activity is
   * resumed.
   */
  class NotificationUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(MainNotificationListener.NOTIFICATIONS_LIST_CHANGED)) {
        updateNotification();
      }
    }
  }

  public int getBatteryLevel() {
    // Registering a null receiver returns the sticky battery broadcast without registering
    // anything; the level is scaled to a percentage, so 45 of 50 gives 90.
    Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
    int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

    return (int) ((level / (float) scale) * 100f);
  }

  public void hideSystemUI() {
    // Immersive sticky mode hides both bars; a swipe shows them briefly, and the system hides them
    // again.
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    );
  }

  public void showSystemUI(){
    // Keeping only LAYOUT_STABLE clears the hide and immersive flags, so both bars return.
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    );
  }
}
