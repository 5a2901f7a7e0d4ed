package com.elbetix.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Feeds the "Notes" widget the newest messages of the chat chosen in
 * {@link NotesWidgetConfigActivity}, fetching up to 25 messages per update.
 */
public class NotesWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A missing extra yields the invalid id, whose preferences key the factory then looks up
        // like any other.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        return new Factory(getApplicationContext(), widgetId);
    }

    private static final class Note {
        final String id;
        final String text;
        /**
         * Milliseconds since the epoch; 0 marks a timestamp that could not be parsed and is shown
         * as blank.
         */
        final long time;

        Note(String id, String text, long time) {
            this.id = id;
            this.text = text;
            this.time = time;
        }
    }

    private static final class Factory implements RemoteViewsFactory {

        private final Context context;
        private final int widgetId;
        private final List<Note> notes = new ArrayList<>();
        /**
         * Kept across reloads to detect a switch of chat, and reused in each row's click URI.
         */
        private String chatId;

        Factory(Context context, int widgetId) {
            this.context = context;
            this.widgetId = widgetId;
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            String previous = chatId;
            chatId = HomeData.prefs(context).getString("notes." + widgetId + ".id", null);
            // Another chat's notes are never kept, even when the request below fails.
            if (chatId != null && !chatId.equals(previous)) notes.clear();
            // With no chat chosen or no token there is nothing to fetch, so the list empties.
            if (chatId == null || HomeData.token(context) == null) {
                notes.clear();
                return;
            }
            try {
                JSONArray messages = new JSONArray(HomeData.api(context, "GET",
                        "/chats/" + chatId + "/messages?limit=25", null));
                // The pattern covers exactly 19 characters, so the substring below drops any
                // fractional seconds or zone suffix and the rest is read as UTC.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                List<Note> fresh = new ArrayList<>();
                // Walk the response backwards so the list is in reverse API order.
                for (int i = messages.length() - 1; i >= 0; i--) {
                    JSONObject message = messages.getJSONObject(i);
                    // isNull is also true when the key is absent, so only messages with a non-null
                    // hiddenAt are left out.
                    if (!message.isNull("hiddenAt")) continue;
                    long time;
                    try {
                        // A createdAt shorter than 19 characters makes substring throw, which
                        // lands in the fallback below.
                        time = fmt.parse(message.optString("createdAt").substring(0, 19)).getTime();
                    } catch (Exception e) {
                        time = 0; // failed parse must not drop the note
                    }
                    fresh.add(new Note(message.optString("id"), HomeData.preview(message), time));
                }
                // The old list is replaced only after every message is read, so a failure partway
                // through leaves it intact.
                notes.clear();
                notes.addAll(fresh);
            } catch (Exception ignored) {
                // Request failed: keep the last rendered notes
            }
        }

        @Override
        public void onDestroy() {
            notes.clear();
        }

        @Override
        public int getCount() {
            return notes.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_note_item);
            // Guards against a position beyond the current list, answering with an empty row.
            if (position >= notes.size()) return row;
            Note note = notes.get(position);
            row.setTextViewText(R.id.widget_note_text, note.text);
            row.setTextViewText(R.id.widget_note_time,
                    note.time == 0 ? "" : DateUtils.getRelativeTimeSpanString(
                            note.time, System.currentTimeMillis(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE));
            // Fill-in data completes the list template's PendingIntent.
            Intent fill = new Intent();
            fill.setData(Uri.parse("elbetix://chat/" + chatId + "?message=" + note.id));
            row.setOnClickFillInIntent(R.id.widget_note_row, fill);
            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null; // default loading view
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, and hasStableIds returns false, since a reload can put a
            // different note at each position.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
