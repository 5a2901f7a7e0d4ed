/*
 * Exercises the ElbetixDb key-value store end to end. set stores entries and a null value removes
 * its key. get returns only the keys that exist, with numbers coming back as strings. stats counts
 * rows and bytes, and clear empties the store.
 */
package com.elbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElbetixDbPluginTest {
  @Test
  public void setGetDeleteStatsAndClear() throws Exception {
    MainActivity app = AppHost.start();
    AppHost.resolved(app, "ElbetixDb", "set", "{entries: {a: 'one', b: 2, c: 'x'}}");
    AppHost.resolved(app, "ElbetixDb", "set", "{entries: {c: null}}");
    JSONObject values = AppHost.resolved(app, "ElbetixDb", "get", "{keys: ['a', 'b', 'c', 'none']}").getJSONObject("values");
    assertEquals("one", values.getString("a"));
    assertEquals("2", values.getString("b"));
    assertFalse(values.has("c"));
    assertFalse(values.has("none"));
    JSONObject stats = AppHost.resolved(app, "ElbetixDb", "stats", "{}");
    assertEquals(2, stats.getInt("rows"));
    // The byte count is the length of the stored values: "one" is 3 and "2" is 1, which totals 4.
    assertEquals(4, stats.getInt("bytes"));
    AppHost.resolved(app, "ElbetixDb", "clear", "{}");
    assertEquals(0, AppHost.resolved(app, "ElbetixDb", "stats", "{}").getInt("rows"));
  }
}
