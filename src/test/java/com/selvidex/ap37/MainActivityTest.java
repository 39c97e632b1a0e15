/*
 * Robolectric tests drive MainActivity end to end. Each test seeds user_script.js, starts the
 * activity, and checks the drawn screen pixel by pixel, JavaScript results, started intents and
 * logs. Helpers install fake launcher activities, post notifications through the listener service
 * and tap cells on the image view. Anything that posts to the main looper must be followed by idle
 * before its results are read. eval only sees a value if the callback runs before
 * evaluateJavascript returns; otherwise it gives null.
 */
package com.selvidex.ap37;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  Application app = RuntimeEnvironment.getApplication();
  /**
   * Same path the editor saves to, so tests can seed it before start and read it back after
   * saving.
   */
  File userScript = new File(app.getExternalFilesDir(null), "user_script.js");
  ActivityController<MainActivity> controller;
  MainActivity activity;

  /**
   * A null script leaves the existing file in place, so a second start within one test reloads
   * whatever the editor saved.
   */
  void start(String script, Intent intent) throws Exception {
    if (script != null) {
      try (FileWriter writer = new FileWriter(userScript)) {
        writer.write(script);
      }
    }
    // setup takes the activity through creation to a resumed, visible state; idle then runs
    // whatever it posted to the main looper.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    idle();
    activity = controller.get();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  String eval(String script) {
    // A one-slot array lets the lambda store the result; it stays null unless the callback fires
    // during the call.
    String[] result = { null };
    activity.webView.evaluateJavascript(script, value -> result[0] = value);
    return result[0];
  }

  // True when the cells from (x, y) hold text in color on black, and nothing else.
  boolean shows(int x, int y, String text, String color) {
    // Builds the expected picture by drawing only this text on black with the activity's text
    // paint, then compares just the pixels of the cells the text covers.
    Bitmap screen = ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
    Bitmap expected = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    Paint paint = new Paint(activity.textPaint);
    paint.setColor(Color.parseColor(color));
    Canvas canvas = new Canvas(expected);
    canvas.drawColor(Color.BLACK);
    // Uses the same baseline offset as print, so only an exact placement matches.
    canvas.drawText(text, x * activity.charWidth, y * activity.charHeight - paint.getFontMetrics().top, paint);
    boolean lit = false;
    for (int px = x * activity.charWidth; px < (x + text.length()) * activity.charWidth; px++) {
      for (int py = y * activity.charHeight; py < (y + 1) * activity.charHeight; py++) {
        int pixel = screen.getPixel(px, py);
        if (pixel != expected.getPixel(px, py)) {
          return false;
        }
        // lit rejects a blank match: unpainted cells equal the black expected picture, so without
        // it an empty area would pass.
        lit |= pixel != Color.BLACK;
      }
    }
    return lit;
  }

  void tap(int downX, int downY, int upX, int upY) {
    int w = activity.charWidth;
    int h = activity.charHeight;
    // The +1 puts the touch inside the cell rather than on its edge, so with charWidth 10, cell 3
    // is touched at x 31. Down at 0 and up at 50 ms make a short press.
    activity.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, downX * w + 1, downY * h + 1, 0));
    activity.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, upX * w + 1, upY * h + 1, 0));
    idle();
  }

  void install(String packageName, String label, String... activities) {
    for (String name : activities) {
      ComponentName component = new ComponentName(packageName, name);
      // Each name gets its own component with a MAIN/LAUNCHER filter, so several names give one
      // package several launcher entries.
      shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
      IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
      filter.addCategory(Intent.CATEGORY_LAUNCHER);
      shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
  }

  // Posts notifications (the first two from com.example.mail, the rest from com.example.chat) through the
  // enabled MainNotificationListener; each opens an intent with its title as action.
  void notify(String... titles) {
    // Listing the component in enabled_notification_listeners grants the listener access.
    Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
      new ComponentName(app, MainNotificationListener.class).flattenToString());
    MainNotificationListener listener = Robolectric.setupService(MainNotificationListener.class);
    for (int i = 0; i < titles.length; i++) {
      // Ids follow the title index. A title of "Quiet" gets priority -2, the minimum, and a null
      // title gives a notification with no title.
      shadowOf(listener).addActiveNotification("com.example." + (i < 2 ? "mail" : "chat"), i,
        new android.app.Notification.Builder(app, "c").setContentTitle(titles[i])
          .setPriority("Quiet".equals(titles[i]) ? -2 : 0)
          .setContentIntent(PendingIntent.getActivity(app, 0, new Intent(titles[i]), PendingIntent.FLAG_IMMUTABLE))
          .build());
    }
    // Passing null means the listener's result can come only from the active notifications added
    // above.
    listener.onNotificationPosted(null);
    idle();
  }

  String date(JSONObject date, String format, String... fields) throws Exception {
    Object[] values = new Object[fields.length];
    for (int i = 0; i < fields.length; i++) {
      // Reads each field as an int in order, so month 3 under %02d prints as 03.
      values[i] = date.getInt(fields[i]);
    }
    return String.format(format, values);
  }

  boolean barsHidden() {
    // The fullscreen flag set in the decor view's system UI visibility means the bars are hidden.
    return (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
  }

  // The home activity draws the default script, whose rows open what they show.
  @Test
  public void homeScreenShowsDefaultScript() throws Exception {
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    // MainActivity must be what resolves the HOME intent, i.e. it is registered as the home
    // screen.
    assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(home, 0).activityInfo.name);
    install("com.example.zeta", "Zeta", "Main");
    start(null, home);
    notify("Hello");

    JSONObject now = new JSONObject(eval("ap37.getDate()"));
    String battery = activity.getBatteryLevel() + "%";
    assertTrue(shows(0, 0, date(now, "%d-%02d-%02d %02d:%02d", "year", "month", "day", "hour", "minute"), "#ffffff"));
    // The battery text is right-aligned on row 0: with 40 cells and "85%", it starts at cell 37.
    assertTrue(shows(activity.charsPerLine - battery.length(), 0, battery, "#ffffff"));
    assertTrue(shows(0, 2, "Hello", "#ffff66"));
    assertTrue(shows(0, 4, "ap37", "#66ff66"));
    assertTrue(shows(0, 5, "Zeta", "#66ff66"));
    assertTrue(barsHidden());

    // Row 5 holds Zeta and row 2 the notification, whose intent action is its title.
    tap(1, 5, 1, 5);
    assertEquals("com.example.zeta", shadowOf(app).getNextStartedActivity().getPackage());
    tap(1, 2, 1, 2);
    assertEquals("Hello", shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test
  public void printDrawsInCellsOverOldText() throws Exception {
    start("ap37.print(2, 1, 'hello', '#00ff00'); ap37.print(2, 1, 'abc', '#ff0000');", null);
    assertTrue(shows(2, 1, "abc", "#ff0000"));
    assertTrue(shows(5, 1, "lo", "#00ff00"));
    // Packs both sizes into one number, so 40 by 20 cells gives 40020.
    assertEquals(activity.charsPerLine * 1000 + activity.charsPerColumn + "", eval("ap37.getScreenWidth() * 1000 + ap37.getScreenHeight()"));

    int charsPerLine = activity.charsPerLine;
    eval("ap37.setTextSize(22)");
    // A larger text size must leave fewer cells per line.
    assertTrue(activity.charsPerLine < charsPerLine);
    assertFalse(shows(0, 0, "abc", "#ff0000"));
  }

  @Test
  public void dateIsNow() throws Exception {
    start("", null);
    String date = date(new JSONObject(eval("ap37.getDate()")), "%d-%d-%d %d:%d:%d", "year", "month", "day", "hour", "minute", "second");
    long then = new java.text.SimpleDateFormat("y-M-d H:m:s").parse(date).getTime();
    // Allows 3 s between the script reading the clock and this check.
    assertTrue(Math.abs(then - System.currentTimeMillis()) < 3000);
  }

  @Test
  public void batteryLevelIsThePercentage() throws Exception {
    start("", null);
    // Level 21 of scale 50 must be reported as 42, which proves a percentage of the scale rather
    // than the raw level.
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
      .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
    assertEquals("42", eval("ap37.getBatteryLevel()"));
  }

  // Apps sorted by name, opened by launch intent or, in a shared package, by component; updates.
  @Test
  public void appsAreListedAndOpened() throws Exception {
    install("com.example.b", "beta", "Main");
    install("com.example.a", "Alpha", "One", "Two");
    start("var updates = 0; ap37.setOnAppsListener(function() { updates++; });", null);
    String names = "ap37.getApps().map(function(a) { return a.id + a.name; }).join()";
    // ap37 itself is listed, and each of Alpha's two activities gets its own id.
    assertEquals("\"0Alpha,1Alpha,2ap37,3beta\"", eval(names));

    eval("ap37.openApp(3)");
    assertEquals("com.example.b", shadowOf(app).getNextStartedActivity().getPackage());
    eval("ap37.openApp(0); ap37.openApp(1)");
    String first = shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    String second = shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    // The two Alpha activities may start in either order, so their names are ordered before
    // comparing.
    assertEquals("OneTwo", first.compareTo(second) < 0 ? first + second : second + first);

    install("com.example.c", "Gamma", "Main");
    // A package-added broadcast must refresh the list and call the apps listener exactly once.
    app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.c")));
    idle();
    assertEquals("\"0Alpha,1Alpha,2ap37,3beta,4Gamma\"", eval(names));
    assertEquals("1", eval("updates"));
  }

  // A pin request is accepted; pinned shortcuts join the apps and open through LauncherApps.
  @Test
  public void pinnedShortcutsAreAcceptedListedAndStarted() throws Exception {
    boolean[] accepted = { false };
    // The proxy answers every method with true; any call other than isValid, such as the accept,
    // also sets accepted[0].
    IPinItemRequest request = (IPinItemRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] { IPinItemRequest.class }, (proxy, method, args) -> method.getName().equals("isValid") || (accepted[0] = true));
    LauncherApps launcherApps = app.getSystemService(LauncherApps.class);
    shadowOf(launcherApps).setHasShortcutHostPermission(true);
    shadowOf(launcherApps).addDynamicShortcut(new ShortcutInfo.Builder(app, "s1").setShortLabel("Call Mom")
      .setActivity(new ComponentName("com.example.phone", "Main")).setIntent(new Intent(Intent.ACTION_DIAL)).build());
    start("", new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)
      .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, new LauncherApps.PinItemRequest(request, 1)));
    assertTrue(accepted[0]);

    assertEquals("\"Call Mom\"", eval("ap37.getApps()[1].name"));
    try {
      // Called directly rather than through eval, so the exception reaches the test instead of
      // becoming a script error.
      activity.webViewInterface.openApp(1);
      throw new AssertionError("startShortcut not reached");
    } catch (UnsupportedOperationException e) {
      // Robolectric's LauncherApps.startShortcut: the shortcut went there, not to startActivity.
    }
  }

  // Notifications (untitled and low-priority ones left out), grouped by package, opened.
  @Test
  public void notificationsAreListedGroupedAndOpened() throws Exception {
    install("com.example.chat", "Chat", "Main");
    // Posted before start, so the list must come from notifications already active at launch.
    notify("Mail 0");
    start("var calls = 0; ap37.setOnNotificationsListener(function() { calls++; });", null);
    assertEquals("true", eval("ap37.notificationsActive()"));
    assertEquals("[{\"id\":0,\"name\":\"Mail 0\",\"packageName\":\"com.example.mail\"}]", eval("ap37.getNotifications()"));

    // Of these five, the untitled and "Quiet" ones are dropped, leaving Mail 1, Chat 1 and Chat 2
    // numbered 0 to 2. Mail 0 is gone because the new listener holds only these.
    notify("Mail 1", null, "Chat 1", "Quiet", "Chat 2");
    assertEquals("2", eval("calls"));
    assertEquals("\"0Mail 1,1Chat 1,2Chat 2\"", eval("ap37.getNotifications().map(function(n) { return n.id + n.name; }).join()"));
    // The mail group is named by its package because no mail app is installed. Chat counts Chat 1
    // and Chat 2 and takes id 1 from the first of them.
    assertEquals("[{\"id\":0,\"name\":\"com.example.mail\",\"packageName\":\"com.example.mail\",\"count\":1},"
      + "{\"id\":1,\"name\":\"Chat\",\"packageName\":\"com.example.chat\",\"count\":2}]", eval("ap37.getNotificationGroups()"));

    eval("ap37.openNotification(2)");
    // Id 2 is Chat 2 in the ungrouped list, and its intent's action is its title.
    assertEquals("Chat 2", shadowOf(app).getNextStartedActivity().getAction());
  }

  // A tap gives the cell touched down; a move of more than two cells is no tap.
  @Test
  public void tapCallsTouchCallbackWithDownCell() throws Exception {
    start("var taps = []; ap37.setOnTouchListener(function(x, y) { taps.push(x + ':' + y); });", null);
    // Cell 3,4 to 5,6 moves two cells and still taps, reporting the down cell. 0,0 to 3,0 moves
    // three columns and 0,9 to 0,12 moves three rows, so neither counts.
    tap(3, 4, 5, 6);
    tap(0, 0, 3, 0);
    tap(0, 9, 0, 12);
    assertEquals("\"3:4\"", eval("taps.join()"));
  }

  int runsAfter(int millis) throws Exception {
    // A real sleep lets the interval's Timer thread fire; idle then runs the callbacks it posted.
    Thread.sleep(millis);
    idle();
    return Integer.parseInt(eval("runs"));
  }

  // An interval runs its code, stops on pause and goes on after resume.
  @Test
  public void intervalRunsAndStopsOnPause() throws Exception {
    start("var runs = 0; ap37.setInterval('runs++', 20);", null);
    assertTrue(runsAfter(200) > 0);

    controller.pause();
    // After pause, a 50 ms grace absorbs a tick already in flight; the count must then stay fixed
    // over the next 100 ms.
    int runs = runsAfter(50);
    assertEquals(runs, runsAfter(100));

    controller.resume();
    assertTrue(runsAfter(100) > runs);
  }

  // A script error shows in red as "line: message" and is logged as js_error.
  @Test
  public void scriptErrorIsShownAndLogged() throws Exception {
    start("var a = 1;\nnoSuchFunction();", null);
    // The analytics stub logs each event under this tag as its name followed by the bundle.
    String log = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
    assertTrue(log, log.startsWith("js_error Bundle[{js_error=29 | 2: ") && log.contains("noSuchFunction"));
    // Takes the text after "| " and drops the closing "}]" of the bundle's printed form.
    String error = log.substring(log.indexOf("| ") + 2, log.length() - 2);
    // The screen shows as much of the message as fits on one line.
    assertTrue(shows(0, 3, error.substring(0, Math.min(error.length(), activity.charsPerLine)), "#ff3333"));
  }

  // The script editor.
  ViewGroup openEditor() {
    // A long press opens the editor, whose layout becomes the first child of the content view.
    activity.imageView.performLongClick();
    return (ViewGroup) content().getChildAt(0);
  }

  ViewGroup content() {
    return activity.findViewById(android.R.id.content);
  }

  @Test
  public void editorSavesAndRunsScript() throws Exception {
    // The interval is there to show that saving clears stored intervals.
    start("ap37.setInterval('1', 1000);\n", null);
    ViewGroup editor = openEditor();
    EditText text = (EditText) editor.getChildAt(0);
    assertEquals(activity.js, text.getText().toString());
    assertFalse(barsHidden());

    String saved = "ap37.print(0, 0, 'saved', '#ffffff');";
    text.setText(saved);
    // Child 0 is the editor and child 1 the save button, in the order they were added.
    editor.getChildAt(1).performClick();
    idle();
    assertEquals(activity.imageView, content().getChildAt(0));
    assertTrue(shows(0, 0, "saved", "#ffffff"));
    assertTrue(activity.webViewInterface.intervals.isEmpty());

    start(null, null);
    // A script read from the file gains a trailing newline, whereas a saved script is kept exactly
    // as typed.
    assertEquals(saved + "\n", activity.js);
    assertTrue(shows(0, 0, "saved", "#ffffff"));
  }

  @Test
  public void backAndPermissionResults() throws Exception {
    start("var a = 1;", null);
    ((EditText) openEditor().getChildAt(0)).setText("var b = 2;");
    // A denied result (-1) saves nothing, so going back drops the edit and keeps the old script.
    activity.onRequestPermissionsResult(1, new String[1], new int[] { -1 });
    activity.onBackPressed();
    assertEquals(activity.imageView, content().getChildAt(0));
    assertEquals("var a = 1;\n", activity.js);
    assertTrue(barsHidden());

    ((EditText) openEditor().getChildAt(0)).setText("var b = 2;");
    // A granted result (0) for request code 1 saves the text in the open editor.
    activity.onRequestPermissionsResult(1, new String[1], new int[] { 0 });
    assertEquals("var b = 2;", activity.js);
    assertEquals("var b = 2;", new String(Files.readAllBytes(userScript.toPath())));
  }
}
