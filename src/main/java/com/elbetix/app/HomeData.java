/*
 * Gathers the native helpers shared by the widgets and the quick-note notification. They read the
 * sign-in details and chat snapshot from one private preferences file, build PendingIntents that
 * open MainActivity on an app link, draw letter avatars, make authenticated JSON calls to the
 * app's API, turn a message into a one-line preview, and post or remove the quick-note
 * notification. Every method is static and takes a Context, and the stored token decides whether
 * api and the chats widget treat the user as signed in.
 */
package com.elbetix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared native helpers for the home-screen widgets and the notification-shade
 * quick note. Credentials and the chat snapshot are read from a private prefs file.
 */
final class HomeData {
  static final String PREFS = "elbetix.home";
  /**
   * This is the RemoteInput result key of the quick-note text field.
   */
  static final String REPLY_KEY = "text";

  private HomeData() {}

  // ---- prefs ----
  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
  /**
   * An empty URL or a null token means signed out, and api checks both before any request.
   */
  static String apiUrl(Context context) { return prefs(context).getString("apiUrl", ""); }
  static String token(Context context) { return prefs(context).getString("token", null); }
  static String inboxId(Context context) { return prefs(context).getString("inboxId", null); }
  static JSONArray chats(Context context) {
    // A missing key parses as an empty array and a corrupt value is swallowed, so callers always
    // get an array, never null.
    try { return new JSONArray(prefs(context).getString("chats", "[]")); } catch (Exception e) { return new JSONArray(); }
  }

  // ---- intents ----
  /** A VIEW intent that opens MainActivity on the given link. */
  static Intent openIntent(Context context, String link) {
    // CLEAR_TOP reuses a running MainActivity instead of stacking another, and NEW_TASK is needed
    // because widgets and notifications start it from outside an activity.
    return new Intent(Intent.ACTION_VIEW, Uri.parse(link), context, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
  }
  static PendingIntent openPending(Context context, String link, int requestCode) {
    // These are immutable because nothing fills them in. FLAG_UPDATE_CURRENT lets a repeated
    // request code and link reuse the existing PendingIntent.
    return PendingIntent.getActivity(context, requestCode, openIntent(context, link),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // ---- letter tiles ----
  /** A letter avatar: the title's first character on a two-colour gradient,
   * drawn as a circle or a square. */
  static Bitmap avatar(String title, String c1, String c2, int size, boolean square) {
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Missing or unparsable colours fall back to built-in defaults, so a chat without colours
    // still gets a gradient.
    int one = parse(c1, 0xFF7489F0), two = parse(c2, 0xFF4436B8);
    paint.setShader(new LinearGradient(0, 0, size, size, one, two, Shader.TileMode.CLAMP));
    if (square) canvas.drawRect(0, 0, size, size, paint);
    else canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
    paint.setShader(null);
    paint.setColor(0xFFFFFFFF);
    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    paint.setTextAlign(Paint.Align.CENTER);
    // The text size scales with the bitmap, so the widget's 144 px circle gets 144 × 0.42 ≈ 60 px;
    // squares use the smaller 0.3 factor.
    paint.setTextSize(size * (square ? 0.3f : 0.42f));
    // Taking the whole first code point keeps an emoji or other surrogate pair from being split in
    // half.
    String letter = title == null || title.isEmpty() ? "?"
      : title.substring(0, Math.min(title.length(), Character.charCount(title.codePointAt(0)))).toUpperCase();
    // ascent is negative, so this baseline puts the text's vertical middle on the bitmap centre.
    float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
    canvas.drawText(letter, size / 2f, y, paint);
    return bitmap;
  }
  private static int parse(String color, int fallback) {
    if (color == null) return fallback;
    // The '#' is stripped and full alpha forced, so "#3366cc" and "3366cc" both give 0xFF3366CC.
    try { return 0xFF000000 | Integer.parseInt(color.replace("#", ""), 16); } catch (Exception e) { return fallback; }
  }

  // ---- api ----
  /** Blocking call — run it off the main thread. */
  static String api(Context context, String method, String path, JSONObject body) throws Exception {
    String base = apiUrl(context), token = token(context);
    if (token == null || base.isEmpty()) throw new IllegalStateException("Not signed in");
    HttpURLConnection conn = (HttpURLConnection) new URL(base + "/api" + path).openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(30000);
    conn.setRequestMethod(method);
    conn.setRequestProperty("Authorization", "Bearer " + token);
    if (body != null) {
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      // Writing the body opens the connection, so every header must be set before this point.
      try (OutputStream out = conn.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
    }
    int status = conn.getResponseCode();
    // Error responses come on the error stream, which may be null. Its body is only drained before
    // the status becomes an exception such as "HTTP 404".
    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    if (in != null) {
      try {
        byte[] chunk = new byte[8192]; int read;
        while ((read = in.read(chunk)) > 0) buffer.write(chunk, 0, read);
      } finally { in.close(); }
    }
    conn.disconnect();
    if (status >= 400) throw new IllegalStateException("HTTP " + status);
    return buffer.toString("UTF-8");
  }

  /** A readable one-line preview of a message. */
  static String preview(JSONObject message) {
    // The fallback order is stripped body text, then OCR text once ocrAt is set, then a label for
    // the attachment type, checklist, location or contact, and finally "Message".
    String body = strip(message.optString("body", ""));
    if (!body.isEmpty()) return body;
    String ocr = message.optString("ocrText", "");
    if (!message.isNull("ocrAt") && !ocr.isEmpty()) return strip(ocr);
    JSONObject attachment = message.optJSONObject("attachment");
    if (attachment != null) {
      String mime = attachment.optString("mime", "");
      if (mime.startsWith("image/")) return "🖼 Photo";
      if (mime.startsWith("video/")) return "🎬 Video";
      if (mime.startsWith("audio/")) return "🎙 Voice message";
      return "📎 " + attachment.optString("name", "File");
    }
    if (message.optJSONArray("checklist") != null) return "☑ Checklist";
    JSONObject location = message.optJSONObject("location");
    if (location != null) return "📍 " + location.optString("title", "Location");
    JSONObject contact = message.optJSONObject("contact");
    if (contact != null) return "👤 " + contact.optString("name", "Contact");
    return "Message";
  }
  // Drops markdown markers, colour tags, link targets and heading/quote prefixes for a plain preview line.
  static String strip(String text) {
    // For example, "**Hi** [docs](x)" becomes "Hi docs" and "{red}x{/}" becomes "x". Multiline
    // mode removes a leading "# " to "### " or "> " from every line, not just the first.
    return text.replaceAll("\\*\\*|__|\\+\\+|~~|\\|\\||==|`", "")
      .replaceAll("\\{(hl-)?[a-z]+\\}|\\{/\\}", "")
      .replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1")
      .replaceAll("(?m)^\\s*(#{1,3} |> )", "").trim();
  }

  // ---- widgets ----
  static void refreshWidgets(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] chatIds = manager.getAppWidgetIds(new ComponentName(context, ChatsWidget.class));
    // Each widget type is updated only when at least one instance is placed.
    if (chatIds.length > 0) ChatsWidget.update(context, manager, chatIds);
    int[] noteIds = manager.getAppWidgetIds(new ComponentName(context, NotesWidget.class));
    if (noteIds.length > 0) {
      NotesWidget.update(context, manager, noteIds);
      // The notes list is a collection — tell it to reload its data.
      manager.notifyAppWidgetViewDataChanged(noteIds, R.id.widget_notes_list);
    }
  }

  // ---- quick note ----
  static final String CHANNEL_QUICK = "quick_note";
  /**
   * This also serves as the reply broadcast's request code. QUICK_NOTE_ID + 1 is used for the
   * tap-to-compose intent so the two PendingIntents stay apart.
   */
  static final int QUICK_NOTE_ID = 41000;

  /** The pinned quick-note notification, with an inline text field whose reply
   * goes to QuickNoteReceiver. */
  static void showQuickNote(Context context, String status) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // The channel exists only from Android O on and is created only when missing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_QUICK) == null) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_QUICK, "Quick note", NotificationManager.IMPORTANCE_LOW);
      channel.setDescription("Write a note from the notification shade");
      channel.setShowBadge(false);
      manager.createNotificationChannel(channel);
    }
    RemoteInput input = new RemoteInput.Builder(REPLY_KEY).setLabel("Note to Saved Messages").build();
    // From Android S on, the reply PendingIntent must be mutable so the system can add the typed
    // text to it.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    PendingIntent reply = PendingIntent.getBroadcast(context, QUICK_NOTE_ID, new Intent(context, QuickNoteReceiver.class), flags);
    NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_stat_elbetix, "Write a note", reply)
      .addRemoteInput(input).setAllowGeneratedReplies(false).build();
    // Ongoing keeps it pinned. Reposting under the same id with a new status replaces it in place,
    // and setOnlyAlertOnce stops that from alerting again.
    Notification notification = new NotificationCompat.Builder(context, CHANNEL_QUICK)
      .setSmallIcon(R.drawable.ic_stat_elbetix)
      .setContentTitle("Quick note")
      .setContentText(status != null ? status : "Tap Write a note to save something to Saved Messages")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(openPending(context, "elbetix://compose", QUICK_NOTE_ID + 1))
      .addAction(action)
      .build();
    manager.notify(QUICK_NOTE_ID, notification);
  }

  static void hideQuickNote(Context context) {
    context.getSystemService(NotificationManager.class).cancel(QUICK_NOTE_ID);
  }
}
