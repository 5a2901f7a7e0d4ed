/*
 * Tests the ElbetixCache plugin against files written straight into the app's media cache folder,
 * with the cached helper setting each file's size and age. The tests read totals and per-type
 * breakdowns, clear by type or fully, lower the size limit and watch trimming remove files, and
 * check per-network usage counters. Each test starts through AppHost.start, which resets the
 * MediaCache singleton first.
 */
package com.elbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElbetixCachePluginTest {
  private MainActivity app;

  @Before
  public void start() throws Exception {
    app = AppHost.start();
  }

  /**
   * The age is set through the modified time, hoursOld × 3,600,000 ms: a file 2 hours old is dated
   * 7,200,000 ms before now.
   */
  private File cached(String name, int size, long hoursOld) throws Exception {
    File file = new File(app.getCacheDir(), "media/" + name);
    Files.write(file.toPath(), new byte[size]);
    file.setLastModified(System.currentTimeMillis() - hoursOld * 3600_000L);
    return file;
  }

  private JSONObject call(String method, String options) throws Exception {
    return AppHost.resolved(app, "ElbetixCache", method, options);
  }

  @Test
  public void infoBreakdownAndClearingByType() throws Exception {
    // The names sort into types: a_x.jpg counts as photos, y.mp4 as videos, a_voice.m4a as voice
    // and doc.pdf as files. That gives 100 + 200 + 50 + 10 = 360 bytes.
    cached("a_x.jpg", 100, 0);
    File video = cached("y.mp4", 200, 0);
    cached("a_voice.m4a", 50, 0);
    cached("doc.pdf", 10, 0);
    JSONObject info = call("getInfo", "{}");
    assertEquals(360, info.getLong("bytes"));
    assertEquals(4, info.getInt("files"));
    assertEquals(MediaCache.DEFAULT_MAX_BYTES, info.getLong("maxBytes"));
    JSONObject types = call("getBreakdown", "{}");
    assertEquals("{\"bytes\":100,\"files\":1}", types.getJSONObject("photos").toString());
    assertEquals(200, types.getJSONObject("videos").getLong("bytes"));
    assertEquals(50, types.getJSONObject("voice").getLong("bytes"));
    assertEquals(10, types.getJSONObject("files").getLong("bytes"));
    call("clearType", "{type: 'videos'}");
    assertFalse(video.exists());
    assertEquals(3, call("getInfo", "{}").getInt("files"));
    call("clear", "{}");
    assertEquals(0, call("getInfo", "{}").getInt("files"));
  }

  @Test
  public void policyKeepsOmittedLimitsAndTrimsOldThenOldestFirst() throws Exception {
    File old = cached("old.jpg", 100, 24 * 40);
    File a = cached("a.jpg", 100, 3), b = cached("b.jpg", 100, 2), c = cached("c.jpg", 100, 1);
    // Only maxBytes is given, so maxAgeDays stays at 30. That age limit then removes the file
    // dated 40 days back and keeps the one that is 3 hours old.
    call("setPolicy", "{maxBytes: 5368709120}");
    JSONObject info = call("getInfo", "{}");
    assertEquals(5368709120L, info.getLong("maxBytes"));
    assertEquals(30, info.getInt("maxAgeDays"));
    AppHost.until(() -> !old.exists());
    assertTrue(a.exists());
    // With a 150-byte limit and 300 bytes left in a, b and c, the oldest go first. Removing a
    // leaves 200, which is still over the limit, so b goes too, and c remains at 100.
    call("setPolicy", "{maxBytes: 150}");
    AppHost.until(() -> !b.exists());
    assertFalse(a.exists());
    assertTrue(c.exists());
    assertEquals(30, call("getInfo", "{}").getInt("maxAgeDays"));
  }

  @Test
  public void usageCountersPerNetworkAndTypeUntilReset() throws Exception {
    String network = call("getNetwork", "{}").getString("type");
    MediaCache.get(app).count("p/x.jpg", 100);
    // A zero-byte count leaves the photos total at 100. since stays 0 until resetUsage stamps it.
    MediaCache.get(app).count("p/x.jpg", 0);
    JSONObject usage = call("getUsage", "{}");
    assertEquals(100, usage.getLong(network + ".photos"));
    assertEquals(0, usage.getLong("since"));
    call("resetUsage", "{}");
    usage = call("getUsage", "{}");
    assertFalse(usage.has(network + ".photos"));
    assertTrue(usage.getLong("since") > 0);
  }
}
