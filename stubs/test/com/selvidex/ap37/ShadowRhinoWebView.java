// Stand-in for the WebView's JavaScript engine, which Robolectric lacks: a Robolectric shadow of WebView that
// runs the page's <script> and each evaluateJavascript with Rhino, exposes each interface object under its
// name with its @JavascriptInterface methods, and reports a script error to the WebChromeClient.
package com.selvidex.ap37;

import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(WebView.class)
public class ShadowRhinoWebView extends ShadowWebView {
  private final Map<String, Object> interfaces = new LinkedHashMap<>();
  private ScriptableObject scope;

  @Implementation
  @Override
  protected void addJavascriptInterface(Object object, String name) {
    super.addJavascriptInterface(object, name);
    interfaces.put(name, object);
  }

  @Implementation
  @Override
  protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    int start = data.indexOf("<script>");
    if (start < 0) {
      return;
    }
    try (Context cx = Context.enter()) {
      cx.setInterpretedMode(true);
      scope = cx.initStandardObjects();
      for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
        scope.put(entry.getKey(), scope, bind(cx, entry.getValue()));
      }
    }
    // Only the first script block runs, whereas WebView runs every script in the page.
    run(data.substring(start + 8, data.indexOf("</script>", start)));
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    // Runs at once on the calling thread and hands back the result before returning, whereas
    // WebView evaluates asynchronously and delivers the result later on the UI thread.
    String result = run(script);
    if (callback != null) {
      callback.onReceiveValue(result);
    }
  }

  private Scriptable bind(Context cx, Object object) {
    Scriptable js = cx.newObject(scope);
    for (Method method : object.getClass().getMethods()) {
      if (method.isAnnotationPresent(JavascriptInterface.class)) {
        js.put(method.getName(), js, new LambdaFunction(scope, method.getName(), method.getParameterCount(),
          (c, s, thisObj, args) -> call(object, method, args)));
      }
    }
    return js;
  }

  private static Object call(Object object, Method method, Object[] args) {
    Class<?>[] types = method.getParameterTypes();
    Object[] values = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      Object arg = i < args.length ? args[i] : null;
      if (types[i] == String.class) {
        values[i] = Context.toString(arg);
      } else if (types[i] == boolean.class) {
        values[i] = Context.toBoolean(arg);
      } else {
        // Any other parameter type is passed as an int, whereas WebView converts to each declared
        // type.
        values[i] = (int) Context.toNumber(arg);
      }
    }
    try {
      Object result = method.invoke(object, values);
      return method.getReturnType() == void.class ? Context.getUndefinedValue() : result;
    } catch (ReflectiveOperationException e) {
      throw Context.throwAsScriptRuntimeEx(e instanceof InvocationTargetException ? e.getCause() : e);
    }
  }

  // Runs script and gives its value as JSON, as WebView hands it to a ValueCallback.
  private String run(String script) {
    if (scope == null) {
      return null;
    }
    try (Context cx = Context.enter()) {
      cx.setInterpretedMode(true);
      Object json = NativeJSON.stringify(cx, scope, cx.evaluateString(scope, script, "script", 1, null), null, null);
      return json instanceof String ? (String) json : "null";
    } catch (RhinoException e) {
      getWebChromeClient().onConsoleMessage(
        new ConsoleMessage(e.details(), e.sourceName(), e.lineNumber(), ConsoleMessage.MessageLevel.ERROR));
      return null;
    }
  }
}
