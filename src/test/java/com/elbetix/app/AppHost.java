package com.elbetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, shared by the start command and the tests: starts MainActivity as the launcher
 * does and calls a plugin method as the web side does, through the bridge's message handler.
 */
final class AppHost {
  /** Every answer the bridge sent to the WebView, in order (window.Capacitor.fromNative). */
  static final List<JSONObject> sent = new ArrayList<>();
  private static int callbacks;
  private static String lastSeen;

  private AppHost() {}

  static Intent launcherIntent() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
      .setClassName("com.elbetix.app", MainActivity.class.getName());
  }

  static java.lang.reflect.Field field(Class<?> owner, String name) throws Exception {
    java.lang.reflect.Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  /** Starts MainActivity through its lifecycle, in a new process as far as the singletons of the
   *  app and of FileProvider go; the host reports its WebView first. */
  static ActivityController<MainActivity> launch(Intent intent) throws Exception {
    field(MediaCache.class, "instance").set(null, null);
    ((Map<?, ?>) field(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    sent.clear();
    lastSeen = null;
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static MainActivity start() throws Exception {
    return launch(launcherIntent()).get();
  }

  @SuppressWarnings("unchecked")
  static Map<String, PluginHandle> plugins(MainActivity activity) throws Exception {
    return (Map<String, PluginHandle>) field(Bridge.class, "plugins").get(activity.getBridge());
  }

  /** Posts {callbackId, pluginId, methodName, options} and waits for the bridge's answer to it. */
  static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
    String id = post(activity, plugin, method, options);
    return awaitSent(activity, id);
  }

  /** The answer's data; fails with the error message when the call was rejected. */
  static JSONObject resolved(MainActivity activity, String plugin, String method, String options) throws Exception {
    JSONObject answer = call(activity, plugin, method, options);
    if (!answer.getBoolean("success")) throw new AssertionError("rejected: " + answer.getJSONObject("error"));
    return answer.optJSONObject("data") != null ? answer.getJSONObject("data") : new JSONObject();
  }

  /** The rejection's error {message, code}; fails when the call resolved. */
  static JSONObject rejected(MainActivity activity, String plugin, String method, String options) throws Exception {
    JSONObject answer = call(activity, plugin, method, options);
    if (answer.getBoolean("success")) throw new AssertionError("resolved: " + answer);
    return answer.getJSONObject("error");
  }

  static String post(MainActivity activity, String plugin, String method, String options) throws Exception {
    String id = "cb" + (++callbacks);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
      .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options));
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  /** Runs the main looper and waits, up to 20 seconds, until the condition holds. */
  static void until(java.util.function.BooleanSupplier done) throws Exception {
    for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); !done.getAsBoolean(); Thread.sleep(10)) {
      if (System.nanoTime() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Runs the main looper a task at a time, collecting what the bridge sends, until an answer
   *  with this callbackId shows or 20 seconds pass. */
  static JSONObject awaitSent(MainActivity activity, String callbackId) throws Exception {
    long wall = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (System.nanoTime() < wall) {
      for (JSONObject answer : sent) if (callbackId.equals(answer.optString("callbackId"))) return answer;
      if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
      else Thread.sleep(5);
      String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
      if (js != null && !js.equals(lastSeen) && js.startsWith("window.Capacitor.fromNative(")) {
        lastSeen = js;
        sent.add(new JSONObject(js.substring("window.Capacitor.fromNative(".length(), js.length() - 1)));
      }
    }
    throw new AssertionError("no answer to " + callbackId);
  }
}
