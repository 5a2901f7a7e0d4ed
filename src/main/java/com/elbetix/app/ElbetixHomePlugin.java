package com.elbetix.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

@CapacitorPlugin(name = "ElbetixHome")
public class ElbetixHomePlugin extends Plugin {

  /**
   * Category put on every chat shortcut built by chatShortcut; pinned shortcuts from pinChat carry
   * none.
   */
  static final String SHARE_CATEGORY = "com.elbetix.app.SHARE_TARGET";

  /** The latest elbetix:// open, kept until the JS side takes it with
   *  takePendingOpen. */
  private JSObject pendingOpen = null;

  @Override
  public void load() {
    // Covers a cold start, where the link is the intent that launched the activity.
    Intent intent = getActivity().getIntent();
    if (intent != null) handleOpen(intent);
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    super.handleOnNewIntent(intent);
    handleOpen(intent);
  }

  private void handleOpen(Intent intent) {
    Uri url = intent.getData();
    // Anything but an ACTION_VIEW with data and the elbetix scheme is ignored, and pendingOpen
    // keeps its current value.
    if (!Intent.ACTION_VIEW.equals(intent.getAction()) || url == null) return;
    if (!"elbetix".equals(url.getScheme())) return;
    JSObject data = new JSObject();
    String host = url.getHost();
    if ("chat".equals(host) && url.getPathSegments().size() > 0) {
      data.put("chatId", url.getPathSegments().get(0));
      if (url.getQueryParameter("message") != null)
        data.put("messageId", url.getQueryParameter("message"));
      if ("1".equals(url.getQueryParameter("compose"))) data.put("compose", true);
    } else if ("compose".equals(host)) {
      data.put("compose", true);
    }
    // A newer link replaces one that was never collected, and the event is retained for listeners
    // that register later.
    pendingOpen = data;
    notifyListeners("open", data, true);
    // Clearing the data means a later read of the same activity intent, as load does, no longer
    // matches and cannot replay the open.
    intent.setData(null);
  }

  @PluginMethod
  public void takePendingOpen(PluginCall call) {
    JSObject result = new JSObject();
    // The result is {open: {...}} when a link is waiting and an empty object otherwise. The slot
    // is cleared either way, so each open is handed over once.
    if (pendingOpen != null) result.put("open", pendingOpen);
    pendingOpen = null;
    call.resolve(result);
  }

  @PluginMethod
  public void setAuth(PluginCall call) {
    Context context = getContext();
    String token = call.getString("token");
    // A missing token signs out: every stored preference, including chats and the quick-note
    // choice, is cleared, dynamic shortcuts are removed and the quick note is hidden.
    if (token == null) {
      HomeData.prefs(context).edit().clear().apply();
      ShortcutManagerCompat.removeAllDynamicShortcuts(context);
      HomeData.hideQuickNote(context);
    } else {
      // apiUrl falls back to an empty string. Widgets are refreshed after both branches so they
      // reflect the new state.
      HomeData.prefs(context).edit()
        .putString("token", token)
        .putString("apiUrl", call.getString("apiUrl", ""))
        .apply();
    }
    HomeData.refreshWidgets(context);
    call.resolve();
  }

  /** Stores the chat list and inbox id, then publishes dynamic shortcuts:
   *  a new-note shortcut plus chats (skipping the inbox), up to five. */
  @PluginMethod
  public void setChats(PluginCall call) {
    Context context = getContext();
    // Chats are stored as a JSON array string; SharedPreferences treats a null inboxId as removing
    // that key.
    JSArray chats = call.getArray("chats", new JSArray());
    HomeData.prefs(context).edit()
      .putString("chats", chats.toString())
      .putString("inboxId", call.getString("inboxId"))
      .apply();
    // Shortcuts are best-effort; a failure here must not reject the call.
    try {
      List<ShortcutInfoCompat> dynamic = new ArrayList<>();
      dynamic.add(new ShortcutInfoCompat.Builder(context, "new-note")
        .setShortLabel("New note")
        .setLongLabel("New note in Saved Messages")
        .setIcon(IconCompat.createWithResource(context, R.drawable.ic_shortcut_note))
        .setIntent(HomeData.openIntent(context, "elbetix://compose"))
        .setRank(0)
        .build());
      // cap is the last index allowed in dynamic, giving at most five shortcuts in total. With a
      // launcher limit of 5 or more, cap is 4 and chats are added while the list holds 4 or fewer,
      // ending at new-note plus four chats. With a limit of 3, cap is 2, giving new-note plus two
      // chats.
      int cap = Math.min(ShortcutManagerCompat.getMaxShortcutCountPerActivity(context), 5) - 1;
      String inbox = call.getString("inboxId");
      for (int i = 0; i < chats.length() && dynamic.size() <= cap; i++) {
        JSONObject chat = chats.getJSONObject(i);
        // The inbox chat is skipped. When inboxId is absent, optString's string result never
        // equals null, so no chat is skipped.
        if (chat.optString("id").equals(inbox)) continue;
        // Rank is the current list size, so chats rank 1, 2, 3 in input order after the new-note
        // shortcut at 0.
        dynamic.add(chatShortcut(context, chat, dynamic.size()));
      }
      // Replaces all existing dynamic shortcuts. If any entry threw above, this line is not
      // reached and the previous set stays, although the new chat list is already saved.
      ShortcutManagerCompat.setDynamicShortcuts(context, dynamic);
    } catch (Exception ignored) {}
    HomeData.refreshWidgets(context);
    call.resolve();
  }

  private static ShortcutInfoCompat chatShortcut(Context c, JSONObject chat, int rank) {
    String id = chat.optString("id");
    String title = chat.optString("title");
    // reportChatUsed reports against this "chat-" id. A blank title shows "Chat", and a missing
    // path falls back to the title for the long label.
    return new ShortcutInfoCompat.Builder(c, "chat-" + id)
      .setShortLabel(title.isEmpty() ? "Chat" : title)
      .setLongLabel(chat.optString("path", title))
      .setIcon(IconCompat.createWithAdaptiveBitmap(HomeData.avatar(
        title, chat.optString("c1"), chat.optString("c2"),
        216, true)))
      .setIntent(HomeData.openIntent(c, "elbetix://chat/" + id))
      .setLongLived(true)
      .setCategories(Collections.singleton(SHARE_CATEGORY))
      .setRank(rank)
      .build();
  }

  /** Asks the launcher to pin a shortcut to one chat; with compose=true the
   *  shortcut opens that chat ready to compose. */
  @PluginMethod
  public void pinChat(PluginCall call) {
    Context context = getContext();
    if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
      call.reject("This home screen doesn't support adding shortcuts");
      return;
    }
    try {
      JSONObject chat = new JSONObject();
      chat.put("id", call.getString("id"));
      chat.put("title", call.getString("title"));
      chat.put("path", call.getString("path"));
      chat.put("c1", call.getString("c1"));
      chat.put("c2", call.getString("c2"));
      // A missing compose flag counts as false.
      boolean compose = Boolean.TRUE.equals(call.getBoolean("compose", false));
      String openSuffix = compose ? "?compose=1" : "";
      ShortcutManagerCompat.requestPinShortcut(context,
        new ShortcutInfoCompat.Builder(context, "pin-" + call.getString("id") + (compose ? "-compose" : ""))
          .setShortLabel(compose ? "New: " + call.getString("title") : call.getString("title"))
          .setLongLabel(call.getString("path", call.getString("title")))
          .setIcon(IconCompat.createWithAdaptiveBitmap(HomeData.avatar(
            call.getString("title"), call.getString("c1"), call.getString("c2"),
            216, true)))
          .setIntent(HomeData.openIntent(context, "elbetix://chat/" + call.getString("id") + openSuffix))
          .build(),
        null);
      // Resolves once the request is made; with no callback supplied, this code does not learn
      // whether the user confirmed the pin.
      call.resolve();
    } catch (Exception e) {
      call.reject(e.getMessage());
    }
  }

  /** Requests pinning a home-screen widget on API 26+; otherwise rejects
   *  with directions to add it manually. */
  @PluginMethod
  public void addWidget(PluginCall call) {
    Context context = getContext();
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    // Pin requests need API 26, and the launcher must also support them.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !manager.isRequestPinAppWidgetSupported()) {
      call.reject("Add it from your home screen: long-press an empty spot › Widgets › ElbeTix");
      return;
    }
    // Kind "notes" selects NotesWidget; any other value, or none, selects ChatsWidget.
    Class<?> provider = "notes".equals(call.getString("kind"))
      ? NotesWidget.class : ChatsWidget.class;
    manager.requestPinAppWidget(new ComponentName(context, provider), null, null);
    call.resolve();
  }

  /** Lets JS redraw the widgets after changes. */
  @PluginMethod
  public void refreshWidgets(PluginCall call) {
    HomeData.refreshWidgets(getContext());
    call.resolve();
  }

  /** Turns the quick note on or off and remembers the choice. */
  @PluginMethod
  public void setQuickNote(PluginCall call) {
    Context context = getContext();
    // A missing on means off. The flag is saved under quickNote before the note is shown or
    // hidden.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    HomeData.prefs(context).edit().putBoolean("quickNote", on).apply();
    if (on) HomeData.showQuickNote(context, null);
    else HomeData.hideQuickNote(context);
    call.resolve();
  }

  /** Reports a chat's shortcut as used so the launcher can rank it. */
  @PluginMethod
  public void reportChatUsed(PluginCall call) {
    try {
      // Uses the same "chat-" id that chatShortcut assigns. Errors are swallowed, so the call
      // always resolves.
      ShortcutManagerCompat.reportShortcutUsed(getContext(), "chat-" + call.getString("id"));
    } catch (Exception ignored) {}
    call.resolve();
  }
}
