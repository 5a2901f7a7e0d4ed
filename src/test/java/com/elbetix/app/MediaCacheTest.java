/*
 * Tests the app's media caching through the WebView client that the bridge installs. Each test
 * writes generated bytes into a temporary uploads folder that ServerStub serves and sends requests
 * through shouldInterceptRequest. It then checks the bytes that come back, the copy left in the
 * cache's "media" folder and the usage totals read back from the ElbetixCache plugin. start builds
 * a fresh folder, server and activity before every test, and stop shuts that server down
 * afterwards.
 */
package com.elbetix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbetix.stub.ServerStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {
  private ServerStub server;
  private File uploads;
  private MainActivity app;
  private WebViewClient client;
  private WebView view;

  @Before
  public void start() throws Exception {
    // A new temporary folder for each test keeps files from one test out of the next; the "a"
    // subfolder gives the /uploads/a/... paths the tests request.
    uploads = Files.createTempDirectory("uploads").toFile();
    new File(uploads, "a").mkdirs();
    server = new ServerStub("secret", uploads);
    app = AppHost.start();
    // The client and view come from the bridge, so requests pass through the same interception the
    // running app uses.
    client = app.getBridge().getWebViewClient();
    view = app.getBridge().getWebView();
  }

  @After
  public void stop() {
    server.stop();
  }

  /**
   * Only the URL, method and headers vary between calls; every request reports itself as a
   * subresource, with no redirect and no user gesture.
   */
  static WebResourceRequest request(String method, String url, Map<String, String> headers) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return headers; }
    };
  }

  /**
   * Reads the body to its end and closes it; the streamed test relies on this, since it expects
   * the cached copy only after a full read.
   */
  private static byte[] read(WebResourceResponse response) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = response.getData()) { in.transferTo(out); }
    return out.toByteArray();
  }

  private static byte[] upload(File file, int size) throws Exception {
    byte[] bytes = new byte[size];
    // Bytes follow i * 31 cut to a byte, so a shifted or truncated range fails the comparison;
    // index 10, for example, holds 310 - 256 = 54.
    for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 31);
    Files.write(file.toPath(), bytes);
    return bytes;
  }

  /** The stored copy of a key, whatever server it came from. */
  private File cached(String name) {
    // Matching only the "_" + name suffix ignores the server-specific prefix; the path a/b.jpg is
    // looked up as "a_b.jpg".
    File[] files = new File(app.getCacheDir(), "media").listFiles((dir, file) -> file.endsWith("_" + name));
    // No match, or more than one, yields a placeholder path, so the callers' isFile, exists and
    // length checks decide the outcome.
    return files.length == 1 ? files[0] : new File(app.getCacheDir(), "none");
  }

  @Test
  public void fetchedOnceStoredCountedThenServedFromDiskWithRanges() throws Exception {
    byte[] bytes = upload(new File(uploads, "a/b.jpg"), 1000);
    String url = server.url() + "/uploads/a/b.jpg";
    assertArrayEquals(bytes, read(client.shouldInterceptRequest(view, request("GET", url, Collections.emptyMap()))));
    assertTrue(cached("a_b.jpg").isFile());
    // Usage is read under "<network type>.photos", and the .jpg's 1000 bytes are expected there.
    JSONObject usage = AppHost.resolved(app, "ElbetixCache", "getUsage", "{}");
    String network = AppHost.resolved(app, "ElbetixCache", "getNetwork", "{}").getString("type");
    assertEquals(1000, usage.getLong(network + ".photos"));

    // With the source deleted, every later response must come from the disk copy.
    new File(uploads, "a/b.jpg").delete();
    assertArrayEquals(bytes, read(client.shouldInterceptRequest(view, request("GET", url, Collections.emptyMap()))));
    // An inclusive range of 10 to 19 is ten bytes, which is why the expected slice is
    // copyOfRange(10, 20).
    WebResourceResponse part = client.shouldInterceptRequest(view, request("GET", url, Map.of("Range", "bytes=10-19")));
    assertEquals(206, part.getStatusCode());
    assertEquals("bytes 10-19/1000", part.getResponseHeaders().get("Content-Range"));
    assertArrayEquals(Arrays.copyOfRange(bytes, 10, 20), read(part));
    // A suffix range of -200 on 1000 bytes means the last 200, which is bytes 800 to 999.
    assertEquals("bytes 800-999/1000", client.shouldInterceptRequest(view, request("GET", url, Map.of("Range", "bytes=-200")))
      .getResponseHeaders().get("Content-Range"));
    // Start 1000 equals the length, one past the last byte (999), so 416 is expected.
    assertEquals(416, client.shouldInterceptRequest(view, request("GET", url, Map.of("Range", "bytes=1000-"))).getStatusCode());
  }

  @Test
  public void eachServerKeepsItsOwnCopyOfTheSamePath() throws Exception {
    // Different sizes (100 and 200) make a copy served for the wrong server fail the comparison.
    byte[] first = upload(new File(uploads, "a/b.jpg"), 100);
    File otherUploads = Files.createTempDirectory("other").toFile();
    new File(otherUploads, "a").mkdirs();
    byte[] second = upload(new File(otherUploads, "a/b.jpg"), 200);
    ServerStub other = new ServerStub("secret", otherUploads);
    try {
      assertArrayEquals(first, read(client.shouldInterceptRequest(view, request("GET", server.url() + "/uploads/a/b.jpg", Collections.emptyMap()))));
      assertArrayEquals(second, read(client.shouldInterceptRequest(view, request("GET", other.url() + "/uploads/a/b.jpg", Collections.emptyMap()))));
    } finally {
      // Stopped here because @After only stops the per-test server.
      other.stop();
    }
  }

  @Test
  public void largeFileIsStreamedAndKeptOnceFullyRead() throws Exception {
    // Exceeding STREAMED_OVER by 1000 bytes makes the stub send the file chunked.
    byte[] bytes = upload(new File(uploads, "a/film.mp4"), (int) ServerStub.STREAMED_OVER + 1000);
    WebResourceResponse response = client.shouldInterceptRequest(view, request("GET", server.url() + "/uploads/a/film.mp4", Collections.emptyMap()));
    // No length header and no cache file yet: the body is expected to be relayed as it arrives and
    // stored only after it is consumed.
    assertFalse(response.getResponseHeaders().containsKey("Content-Length"));
    assertFalse(cached("a_film.mp4").exists());
    assertArrayEquals(bytes, read(response));
    assertEquals(bytes.length, cached("a_film.mp4").length());
  }

  @Test
  public void requestsTheCacheDoesNotClaimKeepTheBridgesHandling() throws Exception {
    // A signed CDN URL is claimed even though it is not under /uploads, while a ".." path and the
    // app's own localhost origin are not.
    assertTrue(MediaCache.handles(request("GET", "https://cdn.example/v/clip.mp4?Key-Pair-Id=k", Collections.emptyMap())));
    assertFalse(MediaCache.handles(request("GET", "https://cdn.example/uploads/a/../b.jpg", Collections.emptyMap())));
    assertFalse(MediaCache.handles(request("GET", "http://localhost/uploads/b.jpg", Collections.emptyMap())));
    // null tells the WebView to load the request itself, so a POST is left alone.
    assertNull(client.shouldInterceptRequest(view, request("POST", server.url() + "/uploads/a/b.jpg", Collections.emptyMap())));
    WebResourceResponse page = client.shouldInterceptRequest(view, request("GET", "http://localhost/", Collections.emptyMap()));
    assertTrue(new String(read(page), "UTF-8").contains("<p>ElbeTix</p>"));
  }
}
