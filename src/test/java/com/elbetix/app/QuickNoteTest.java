/*
 * Tests the persistent quick-note notification. signIn stores a token and an inbox through the
 * ElbetixHome plugin. reply fills the remote input of the notification's first action as the
 * system would and fires its intent, then polls until the notification text changes. The tests
 * check that the note is saved and reported, and that failures appear in the notification.
 */
package com.elbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.elbetix.stub.ServerStub;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickNoteTest {
  private ServerStub server;
  private MainActivity app;

  @After
  public void stop() {
    if (server != null) server.stop();
  }

  /**
   * A null inbox makes org.json drop the inboxId key, which simulates an account with no Saved
   * Messages chat.
   */
  private void signIn(String token, String inbox) throws Exception {
    AppHost.resolved(app, "ElbetixHome", "setAuth", new JSONObject().put("token", token).put("apiUrl", server.url()).toString());
    AppHost.resolved(app, "ElbetixHome", "setChats", new JSONObject().put("inboxId", inbox)
      .put("chats", new JSONArray().put(new JSONObject().put("id", "inbox").put("title", "Saved Messages"))).toString());
  }

  private Notification shown() {
    // Returns null once the notification is removed, which the sign-out checks rely on.
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(HomeData.QUICK_NOTE_ID);
  }

  private String text() {
    return shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  /** Types a reply into the notification's action as the system does, then waits for the
   *  notification to read something starting with the given text. */
  private String reply(String text, String expect) throws Exception {
    NotificationCompat.Action action = NotificationCompat.getAction(shown(), 0);
    Bundle typed = new Bundle();
    typed.putCharSequence(HomeData.REPLY_KEY, text);
    Intent intent = new Intent();
    // Puts the typed text under REPLY_KEY in the extras format that
    // RemoteInput.getResultsFromIntent reads back.
    RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, typed);
    action.getActionIntent().send(app, 0, intent);
    // The text is polled rather than read straight after send, so the test waits for the
    // notification to be updated.
    AppHost.until(() -> text().startsWith(expect));
    return text();
  }

  @Test
  public void replyIsSavedToTheInboxAndReported() throws Exception {
    server = new ServerStub("secret", new File("."));
    app = AppHost.start();
    signIn("secret", "inbox");
    AppHost.resolved(app, "ElbetixHome", "setQuickNote", "{on: true}");
    assertTrue((shown().flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // Outer spaces are trimmed and the inner newline is kept in the saved body, while the
    // notification shows it as a space.
    assertEquals("Saved: milk and eggs", reply(" milk\nand eggs ", "Saved:"));
    // The server returns the newest 25 messages oldest first, so index 0 is the only message here.
    JSONArray saved = new JSONArray(HomeData.api(app, "GET", "/chats/inbox/messages?limit=25", null));
    assertEquals("milk\nand eggs", saved.getJSONObject(0).getString("body"));
    AppHost.resolved(app, "ElbetixHome", "setQuickNote", "{on: false}");
    assertNull(shown());
  }

  @Test
  public void blankReplyAndFailuresShowInTheNotification() throws Exception {
    server = new ServerStub("secret", new File("."));
    app = AppHost.start();
    signIn("secret", null);
    AppHost.resolved(app, "ElbetixHome", "setQuickNote", "{on: true}");
    reply("x", "Couldn't save the note (No Saved Messages)");
    // A reply of only spaces is expected not to be sent and to bring back the prompt.
    reply("   ", "Tap Write a note");
    signIn("wrong", "inbox");
    // A token the server does not accept gets 401, which the notification reports with the status.
    reply("x", "Couldn't save the note (HTTP 401)");
  }
}
