package com.elbetix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import org.json.JSONObject;

/**
 * Posts a quick note typed into the notification straight to the "Saved
 * Messages" chat, from the background via {@link HomeData#api}, then reports
 * the outcome in the quick-note notification.
 */
public class QuickNoteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        CharSequence text = input == null ? null : input.getCharSequence(HomeData.REPLY_KEY);
        // Whitespace-only input counts as blank.
        boolean empty = text == null || text.toString().trim().isEmpty();
        if (empty) {
            // Blank submit: show the quick-note notification again without a status
            HomeData.showQuickNote(context, null);
            return;
        }
        // goAsync keeps the broadcast alive after onReceive returns, and finish must be called
        // exactly once.
        final PendingResult result = goAsync();
        final Context appContext = context.getApplicationContext();
        // The network call runs off the main thread.
        new Thread(() -> {
            String statusText;
            try {
                String inbox = HomeData.inboxId(appContext);
                // This exception's message ends up in the status text.
                if (inbox == null) throw new IllegalStateException("No Saved Messages");
                JSONObject body = new JSONObject();
                body.put("body", text.toString().trim());
                HomeData.api(appContext, "POST", "/chats/" + inbox + "/messages", body);
                String echo = text.toString().trim().replace('\n', ' ');
                // Newlines are flattened and the echo is cut to 60 characters plus an ellipsis,
                // e.g. a 75-character note shows its first 60.
                if (echo.length() > 60) echo = echo.substring(0, 60) + "…";
                statusText = "Saved: " + echo;
            } catch (Exception e) {
                // There is no screen to show a toast from, so report in the notification
                statusText = "Couldn't save the note (" + e.getMessage() + "). "
                        + "Open ElbeTix and try again.";
            }
            // Runs after both success and failure.
            HomeData.showQuickNote(appContext, statusText);
            HomeData.refreshWidgets(appContext);
            result.finish(); // keep the process alive until the POST completed
        }).start();
    }
}
