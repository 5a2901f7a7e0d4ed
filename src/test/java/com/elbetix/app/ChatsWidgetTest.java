/*
 * Drives the chats home-screen widget through the ElbetixHome plugin. A widget is created with
 * Robolectric's widget manager, and refreshWidgets, setAuth and setChats each re-render it. The
 * test reads the rendered view for the sign-in text, the empty text, the slots and the chat link
 * that a slot click starts. It ends by checking that addWidget resolves when pinning is supported
 * and rejects with home-screen instructions when it is not.
 */
package com.elbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class ChatsWidgetTest {
  private static String text(View widget, int id) {
    return ((TextView) widget.findViewById(id)).getText().toString();
  }

  @Test
  public void showsFourLatestChatsWithLinksElseTheSignInOrEmptyText() throws Exception {
    MainActivity app = AppHost.start();
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    int id = widgets.createWidget(ChatsWidget.class, R.layout.widget_chats);
    // Chats are written straight into the preferences but no auth is set, so the refresh still
    // shows the sign-in prompt and leaves the first slot invisible.
    HomeData.prefs(app).edit().putString("chats", "[{\"id\":\"a\",\"title\":\"A\"}]").commit();
    AppHost.resolved(app, "ElbetixHome", "refreshWidgets", "{}");
    View widget = widgets.getViewFor(id);
    assertEquals("Sign in to ElbeTix", text(widget, R.id.widget_empty));
    assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_empty).getVisibility());
    assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_slot0).getVisibility());

    AppHost.resolved(app, "ElbetixHome", "setAuth", "{token: 't', apiUrl: 'http://127.0.0.1:9'}");
    AppHost.resolved(app, "ElbetixHome", "setChats", "{chats: []}");
    assertEquals("Your recent chats will show here", text(widgets.getViewFor(id), R.id.widget_empty));

    AppHost.resolved(app, "ElbetixHome", "setChats", "{chats: [{id: 'a', title: 'Ann'}, {id: 'b', title: 'Bob'}, {id: 'c'}, {id: 'd'}, {id: 'e'}]}");
    widget = widgets.getViewFor(id);
    assertEquals(View.GONE, widget.findViewById(R.id.widget_empty).getVisibility());
    assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_slot3).getVisibility());
    assertEquals("Bob", text(widget, R.id.widget_txt1));
    assertNotNull(((ImageView) widget.findViewById(R.id.widget_img1)).getDrawable());
    widget.findViewById(R.id.widget_slot1).performClick();
    assertEquals("elbetix://chat/b", shadowOf(app.getApplication()).getNextStartedActivity().getDataString());

    // Pin support is switched on only around the first addWidget call. The second call, which has
    // no kind, is therefore rejected with the manual instructions.
    widgets.setRequestPinAppWidgetSupported(true);
    AppHost.resolved(app, "ElbetixHome", "addWidget", "{kind: 'notes'}");
    widgets.setRequestPinAppWidgetSupported(false);
    assertEquals("Add it from your home screen: long-press an empty spot › Widgets › ElbeTix",
      AppHost.rejected(app, "ElbetixHome", "addWidget", "{}").getString("message"));
  }
}
