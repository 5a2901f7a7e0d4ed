/*
 * Starts MainActivity from an elbetix link and then sends further intents to the running activity.
 * Through ElbetixHome it checks that a chat link is both emitted to an open listener and held once
 * for takePendingOpen. It also checks that an https link, or a non-VIEW action, leaves nothing
 * pending.
 */
package com.elbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
  private static Intent view(String action, String link) {
    return new Intent(action, Uri.parse(link)).setClassName("com.elbetix.app", MainActivity.class.getName());
  }

  @Test
  public void elbetixLinksAreEmittedAndKeptOnceOthersIgnored() throws Exception {
    // chat/42 with message=7 and compose=1 becomes chatId "42", messageId "7" and compose true.
    ActivityController<MainActivity> started = AppHost.launch(view(Intent.ACTION_VIEW, "elbetix://chat/42?message=7&compose=1"));
    MainActivity app = started.get();
    String listener = AppHost.post(app, "ElbetixHome", "addListener", "{eventName: 'open'}");
    String chat = "{\"chatId\":\"42\",\"messageId\":\"7\",\"compose\":true}";
    assertEquals(new JSONObject(chat).toString(), AppHost.awaitSent(app, listener).getJSONObject("data").toString());
    assertEquals(new JSONObject(chat).toString(), AppHost.resolved(app, "ElbetixHome", "takePendingOpen", "{}").getJSONObject("open").toString());
    // takePendingOpen clears the pending link, so a second call has no open.
    assertFalse(AppHost.resolved(app, "ElbetixHome", "takePendingOpen", "{}").has("open"));

    started.newIntent(view(Intent.ACTION_VIEW, "https://elbetix.example/chat/1"));
    started.newIntent(view(Intent.ACTION_SEND, "elbetix://compose"));
    assertFalse(AppHost.resolved(app, "ElbetixHome", "takePendingOpen", "{}").has("open"));
    started.newIntent(view(Intent.ACTION_VIEW, "elbetix://compose"));
    assertEquals("{\"compose\":true}", AppHost.resolved(app, "ElbetixHome", "takePendingOpen", "{}").getJSONObject("open").toString());
    assertEquals(2, AppHost.sent.stream().filter(m -> listener.equals(m.optString("callbackId"))).count());
  }
}
