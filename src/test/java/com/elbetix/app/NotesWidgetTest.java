/*
 * Drives the notes home-screen widget from its unconfigured state to a list of notes. It signs in
 * against ServerStub and posts three messages to chat c7. It then creates a widget with
 * Robolectric's widget manager, follows the title tap into NotesWidgetConfigActivity and picks the
 * chat. Finally it binds NotesWidgetService's factory for that widget id and inspects the rows it
 * renders.
 */
package com.elbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.elbetix.stub.ServerStub;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class NotesWidgetTest {
  private ServerStub server;

  @After
  public void stop() {
    // The server is created inside the test, so it may be null if the test fails before that.
    if (server != null) server.stop();
  }

  @Test
  public void unconfiguredOpensConfigurationThenListsThePickedChatsNotes() throws Exception {
    server = new ServerStub("secret", new File("."));
    MainActivity app = AppHost.start();
    AppHost.resolved(app, "ElbetixHome", "setAuth", new JSONObject().put("token", "secret").put("apiUrl", server.url()).toString());
    // Keys without quotes and single-quoted strings are accepted by org.json; c7 has a path, which
    // the config list is expected to show instead of its title.
    AppHost.resolved(app, "ElbetixHome", "setChats", "{inboxId: 'inbox', chats: [{id: 'inbox', title: 'Saved Messages'}, {id: 'c7', title: 'Ideas', path: 'Work / Ideas'}]}");
    // Markdown heading, bold and link syntax are expected to be stripped, giving "Buy milk".
    HomeData.api(app, "POST", "/chats/c7/messages", new JSONObject().put("body", "## **Buy** [milk](x)"));
    // The hiddenAt value should keep this message out of the widget, which is why the count below
    // is 2 and not 3.
    HomeData.api(app, "POST", "/chats/c7/messages", new JSONObject().put("body", "gone").put("hiddenAt", "2026-01-01T00:00:00Z"));
    // A message with only an image attachment is expected to render as a photo label.
    HomeData.api(app, "POST", "/chats/c7/messages", new JSONObject().put("attachment", new JSONObject().put("mime", "image/png")));

    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    ShadowAppWidgetManager widgets = shadowOf(manager);
    int id = widgets.createWidget(NotesWidget.class, R.layout.widget_notes);
    View unconfigured = widgets.getViewFor(id);
    assertEquals("Tap to choose a chat", ((TextView) unconfigured.findViewById(R.id.widget_notes_empty)).getText().toString());
    // Tapping the title while unconfigured should start the config activity, captured here as the
    // next started intent.
    unconfigured.findViewById(R.id.widget_notes_title).performClick();
    Intent configure = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(NotesWidgetConfigActivity.class.getName(), configure.getComponent().getClassName());

    // Built from the captured intent so the activity receives whatever widget extras the widget
    // put on it.
    ActivityController<NotesWidgetConfigActivity> screen = Robolectric.buildActivity(NotesWidgetConfigActivity.class, configure).setup();
    ListView list = findList(screen.get().getWindow().getDecorView());
    assertEquals(2, list.getAdapter().getCount());
    // Row 1 is c7, shown by its path; picking it should update the widget title to the plain title
    // "Ideas".
    assertEquals("Work / Ideas", list.getAdapter().getItem(1));
    shadowOf(list).performItemClick(1);
    assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
    assertEquals("Ideas", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_notes_title)).getText().toString());

    Intent bind = new Intent(app, NotesWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(NotesWidgetService.class).onGetViewFactory(bind);
    // The factory loads its data only here, so getCount and getViewAt are meaningless before this
    // call.
    factory.onDataSetChanged();
    assertEquals(2, factory.getCount());
    // Row 0 is the photo message, posted last, so the list runs newest first.
    View newest = row(factory, 0);
    assertEquals("🖼 Photo", text(newest, R.id.widget_note_text));
    assertFalse(text(newest, R.id.widget_note_time).isEmpty());
    View oldest = row(factory, 1);
    assertEquals("Buy milk", text(oldest, R.id.widget_note_text));
    View tap = oldest.findViewById(R.id.widget_note_row);
    Intent fill = ((RemoteViews.RemoteResponse) tap.getTag(com.android.internal.R.id.fillInIntent)).getLaunchOptions(tap).first;
    // message=1 is the id the server gave the first post, because the server's counter starts at
    // 1.
    assertEquals("elbetix://chat/c7?message=1", fill.getDataString());
  }

  /** A list row as the host's collection adapter shows it. */
  private static View row(RemoteViewsService.RemoteViewsFactory factory, int position) {
    RemoteViews row = factory.getViewAt(position);
    // The collection-child flag makes apply inflate the row as a list adapter would, with the
    // fill-in response attached as a view tag.
    row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
    return row.apply(RuntimeEnvironment.getApplication(), null);
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /**
   * A depth-first search of the view tree returns the first ListView, or null, so the config
   * screen's list is found without knowing its id.
   */
  private static ListView findList(View view) {
    if (view instanceof ListView) return (ListView) view;
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        ListView found = findList(group.getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }
}
