/*
 * Checks the ElbetixHome plugin calls end to end. setAuth stores the token and API URL. setChats
 * stores the chats and publishes dynamic shortcuts, and pinChat, reportChatUsed and the quick-note
 * toggle reach the shortcut and notification managers. An empty setAuth then acts as sign-out,
 * clearing preferences, shortcuts and the notification.
 */
package com.elbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowShortcutManager;

@RunWith(RobolectricTestRunner.class)
public class SignInAndChatsTest {
  @Test
  public void chatsBecomeShortcutsAndSignOutWipesAll() throws Exception {
    MainActivity app = AppHost.start();
    ShortcutManager manager = app.getSystemService(ShortcutManager.class);
    ShadowShortcutManager shortcuts = shadowOf(manager);
    // The limit is raised to 15 so the five shortcuts seen below come from the app, not from the
    // system's cap.
    shortcuts.setMaxShortcutCountPerActivity(15);
    AppHost.resolved(app, "ElbetixHome", "setAuth", "{token: 't', apiUrl: 'http://127.0.0.1:9'}");
    assertEquals("t", HomeData.token(app));
    assertEquals("http://127.0.0.1:9", HomeData.apiUrl(app));
    // Of six chats, the inbox "in" gets no shortcut and "e" is left out, giving new-note plus a to
    // d.
    AppHost.resolved(app, "ElbetixHome", "setChats", "{inboxId: 'in', chats: [{id: 'a', title: 'A'}, {id: 'in', title: 'Saved'},"
      + " {id: 'b'}, {id: 'c'}, {id: 'd'}, {id: 'e'}]}");
    assertEquals(6, HomeData.chats(app).length());
    assertEquals("in", HomeData.inboxId(app));
    List<ShortcutInfo> dynamic = manager.getDynamicShortcuts().stream()
      .sorted(Comparator.comparingInt(ShortcutInfo::getRank)).collect(Collectors.toList());
    assertEquals("[new-note, chat-a, chat-b, chat-c, chat-d]", dynamic.stream().map(ShortcutInfo::getId).collect(Collectors.toList()).toString());
    assertEquals("elbetix://chat/a", dynamic.get(1).getIntent().getDataString());

    // compose: true is expected to add a "-compose" id suffix and a compose=1 query.
    AppHost.resolved(app, "ElbetixHome", "pinChat", "{id: 'a', title: 'A', compose: true}");
    ShortcutInfo pinned = manager.getPinnedShortcuts().get(0);
    assertEquals("pin-a-compose", pinned.getId());
    assertEquals("elbetix://chat/a?compose=1", pinned.getIntent().getDataString());
    shortcuts.setIsRequestPinShortcutSupported(false);
    assertEquals("This home screen doesn't support adding shortcuts",
      AppHost.rejected(app, "ElbetixHome", "pinChat", "{id: 'a', title: 'A'}").getString("message"));
    AppHost.resolved(app, "ElbetixHome", "reportChatUsed", "{id: 'b'}");
    assertTrue(shortcuts.getReportedShortcutsUsed().contains("chat-b"));

    AppHost.resolved(app, "ElbetixHome", "setQuickNote", "{on: true}");
    // An empty auth object acts as sign-out.
    AppHost.resolved(app, "ElbetixHome", "setAuth", "{}");
    assertTrue(HomeData.prefs(app).getAll().isEmpty());
    assertTrue(manager.getDynamicShortcuts().isEmpty());
    assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(HomeData.QUICK_NOTE_ID));
  }
}
