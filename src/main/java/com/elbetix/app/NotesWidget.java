package com.elbetix.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

/** Home widget listing a chat's notes. Each instance is configured with a chat
 *  id and title stored in the shared prefs; taps open the app via deep links. */
public class NotesWidget extends AppWidgetProvider {

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        update(ctx, mgr, ids);
        // Refresh the list contents too.
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_notes_list);
    }

    @Override public void onDeleted(Context ctx, int[] ids) {
        SharedPreferences.Editor e = HomeData.prefs(ctx).edit();
        // Drops the per-instance chat id and title so removed instances leave no keys behind.
        for (int id : ids) e.remove("notes." + id + ".id").remove("notes." + id + ".title");
        e.apply();
    }

    static void update(Context ctx, AppWidgetManager mgr, int[] ids) {
        SharedPreferences p = HomeData.prefs(ctx);
        for (int id : ids) {
            String chat = p.getString("notes." + id + ".id", null);
            String title = p.getString("notes." + id + ".title", "ElbeTix");
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_notes);
            if (chat == null) {
                // No chat picked yet: every tap zone opens the configuration screen.
                Intent ci = new Intent(ctx, NotesWidgetConfigActivity.class);
                ci.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                // A per-instance data URI keeps the configure intents of different instances from
                // being treated as one.
                ci.setData(Uri.parse("elbetix-widget://configure/" + id));
                ci.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request codes are offset per role (52000 header, 52500 add, 53000 rows, 54000
                // configure) and per instance id.
                PendingIntent cp = PendingIntent.getActivity(ctx, 54000 + id, ci,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                v.setTextViewText(R.id.widget_notes_title, "ElbeTix notes");
                v.setTextViewText(R.id.widget_notes_empty, "Tap to choose a chat");
                v.setOnClickPendingIntent(R.id.widget_notes_title, cp);
                v.setOnClickPendingIntent(R.id.widget_notes_empty, cp);
                v.setOnClickPendingIntent(R.id.widget_notes_add, cp);
                mgr.updateAppWidget(id, v);
                continue;
            }
            v.setTextViewText(R.id.widget_notes_title, title);
            v.setTextViewText(R.id.widget_notes_empty, "No notes yet");
            // The header opens the chat; the add row opens it with the composer
            // (?compose=1).
            String open = chat == null ? "elbetix://open" : "elbetix://chat/" + chat;
            v.setOnClickPendingIntent(R.id.widget_notes_title,
                    HomeData.openPending(ctx, open, 52000 + id));
            v.setOnClickPendingIntent(R.id.widget_notes_add,
                    HomeData.openPending(ctx, chat == null ? "elbetix://compose" : open + "?compose=1", 52500 + id));
            // Fresh Intent per instance, data URI too: extras alone don't
            // distinguish two widget instances' service intents to the framework.
            Intent si = new Intent(ctx, NotesWidgetService.class);
            si.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            si.setData(Uri.parse("elbetix-widget://notes/" + id));
            v.setRemoteAdapter(R.id.widget_notes_list, si);
            v.setEmptyView(R.id.widget_notes_list, R.id.widget_notes_empty);
            // VIEW template for the list rows; each row fills in its own data,
            // so the template must be mutable where the platform asks for it.
            Intent vi = new Intent(Intent.ACTION_VIEW, null, ctx, MainActivity.class);
            vi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // The list rows add their own data to this template, which needs it to be mutable;
            // from API 31 that has to be requested explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            v.setPendingIntentTemplate(R.id.widget_notes_list,
                    PendingIntent.getActivity(ctx, 53000 + id, vi, flags));
            mgr.updateAppWidget(id, v);
        }
    }
}
