/*
 * Lets the user pick which chat a newly placed notes widget shows. It first marks the result as
 * cancelled and reads the widget id from the launching intent, closing at once without a valid id.
 * Otherwise it lists the chats from HomeData. A tap stores that chat's id and title in HomeData
 * preferences under keys built from the widget id, redraws the widget, asks for its list data to
 * reload, and returns RESULT_OK.
 */
package com.elbetix.app;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chooses <em>whose</em> notes a "Notes" widget shows. Lists the chats known
 * to {@link HomeData} and stores the picked one for the widget.
 */
public class NotesWidgetConfigActivity extends Activity {

    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that leaving without a choice, or the early finish below,
        // reports cancellation to the widget host.
        setResult(RESULT_CANCELED);
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            widgetId = intentExtras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        JSONArray chats = HomeData.chats(this);
        final List<JSONObject> picks = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Non-object entries are skipped in both lists together, so picks and labels stay
        // index-aligned and a tapped position maps to the right chat.
        for (int i = 0; i < chats.length(); i++) {
            JSONObject chat = chats.optJSONObject(i);
            if (chat != null) {
                picks.add(chat);
                // Falls back to the title when the chat has no "path".
                labels.add(chat.optString("path", chat.optString("title")));
            }
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels: at density 2.0 this is 32 px, and the heading's bottom gap is
        // half that, 16 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView heading = new TextView(this);
        heading.setText(picks.isEmpty()
                ? "Open ElbeTix once (signed in) so your chats can be listed here."
                : "Show the latest notes of…");
        heading.setTextSize(18);
        heading.setPadding(0, 0, 0, pad / 2);
        layout.addView(heading);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> choose(picks.get(position)));
        // Height 0 with weight 1 lets the list take all space left under the heading.
        layout.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        setTitle("ElbeTix notes widget");
    }

    private void choose(JSONObject chat) {
        // For widget 7 the keys are "notes.7.id" and "notes.7.title"; NotesWidgetService reads the
        // id key to know which chat to load.
        HomeData.prefs(this).edit()
                .putString("notes." + widgetId + ".id", chat.optString("id"))
                .putString("notes." + widgetId + ".title", chat.optString("title"))
                .apply();
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        NotesWidget.update(this, manager, new int[]{widgetId});
        // Makes the list's RemoteViewsFactory run onDataSetChanged, so the new chat's notes are
        // fetched.
        manager.notifyAppWidgetViewDataChanged(new int[]{widgetId}, R.id.widget_notes_list);
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The widget id must be echoed back with RESULT_OK for the host to keep the widget.
        setResult(RESULT_OK, result);
        finish();
    }
}
