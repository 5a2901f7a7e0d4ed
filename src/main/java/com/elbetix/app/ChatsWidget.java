/*
 * Fills each home-screen chat widget from the chat snapshot and sign-in token that HomeData keeps
 * in preferences. onUpdate and HomeData.refreshWidgets both go through update, which rebuilds
 * every widget's RemoteViews from scratch and pushes them to the AppWidgetManager.
 */
package com.elbetix.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home-screen widget: the four most recent chats with a one-tap shortcut into a
 * new note.
 */
public class ChatsWidget extends AppWidgetProvider {
  /**
   * These are parallel arrays indexed by slot, and the loop runs to SLOTS.length, so all three
   * must keep the same length.
   */
  private static final int[] SLOTS = { R.id.widget_slot0, R.id.widget_slot1, R.id.widget_slot2, R.id.widget_slot3 };
  private static final int[] IMAGES = { R.id.widget_img0, R.id.widget_img1, R.id.widget_img2, R.id.widget_img3 };
  private static final int[] TITLES = { R.id.widget_txt0, R.id.widget_txt1, R.id.widget_txt2, R.id.widget_txt3 };

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    update(context, manager, ids);
  }

  static void update(Context context, AppWidgetManager manager, int[] ids) {
    JSONArray chats = HomeData.chats(context);
    // A missing token counts as signed out, which hides every slot even while a snapshot is still
    // stored.
    boolean signedIn = HomeData.token(context) != null;
    for (int id : ids) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_chats);
      // Request codes are offset by the widget id so each widget gets its own PendingIntents. For
      // example, widget 7 uses 50007 and 50107 here and 51070 to 51073 for its slots.
      views.setOnClickPendingIntent(R.id.widget_new_note, HomeData.openPending(context, "elbetix://compose", 50000 + id));
      views.setOnClickPendingIntent(R.id.widget_title, HomeData.openPending(context, "elbetix://open", 50100 + id));
      int shown = 0;
      for (int slot = 0; slot < SLOTS.length; slot++) {
        // optJSONObject returns null past the end of the array, so with two stored chats, slots 2
        // and 3 are hidden.
        JSONObject chat = chats.optJSONObject(slot);
        if (chat == null || !signedIn) { views.setViewVisibility(SLOTS[slot], android.view.View.INVISIBLE); continue; }
        shown++;
        views.setViewVisibility(SLOTS[slot], android.view.View.VISIBLE);
        String title = chat.optString("title");
        // Letter tile on the chat's gradient colours.
        views.setImageViewBitmap(IMAGES[slot], HomeData.avatar(title, chat.optString("c1"), chat.optString("c2"), 144, false));
        views.setTextViewText(TITLES[slot], title);
        views.setOnClickPendingIntent(SLOTS[slot], HomeData.openPending(context, "elbetix://chat/" + chat.optString("id"), 51000 + id * 10 + slot));
      }
      // The empty text shows only when no slot was filled, and its wording tells signed-out apart
      // from signed-in with no chats.
      views.setViewVisibility(R.id.widget_empty, shown == 0 ? android.view.View.VISIBLE : android.view.View.GONE);
      views.setTextViewText(R.id.widget_empty, signedIn ? "Your recent chats will show here" : "Sign in to ElbeTix");
      manager.updateAppWidget(id, views);
    }
  }
}
