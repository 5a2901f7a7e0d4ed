/*
 * Runs three ElbetixFiles actions against a local ServerStub that serves one PNG. saveToGallery
 * writes the downloaded bytes through a MediaStore insert under Pictures/ElbeTix and also keeps a
 * copy in the outgoing cache folder. shareFile and openWith each start an intent whose
 * EXTRA_INTENT carries a FileProvider content URI for that copy. A missing upload rejects with the
 * HTTP status.
 */
package com.elbetix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.elbetix.stub.ServerStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ElbetixFilesPluginTest {
  @Test
  public void savesToTheGallerySharesAndOpensTheDownloadedFile() throws Exception {
    File uploads = Files.createTempDirectory("uploads").toFile();
    byte[] bytes = "picture bytes".getBytes();
    Files.write(new File(uploads, "p.png").toPath(), bytes);
    ServerStub server = new ServerStub("secret", uploads);
    MainActivity app = AppHost.start();
    // The name a/b:c.png contains a slash and a colon, and both become underscores in the cached
    // name a_b_c.png.
    String options = new JSONObject().put("url", server.url() + "/uploads/p.png").put("name", "a/b:c.png").put("mime", "image/png").toString();

    ShadowContentResolver gallery = shadowOf(app.getContentResolver());
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // the host's resolver numbers its first insert 1
    gallery.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
    AppHost.resolved(app, "ElbetixFiles", "saveToGallery", options);
    assertArrayEquals(bytes, saved.toByteArray());
    assertEquals("Pictures/ElbeTix", gallery.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertArrayEquals(bytes, Files.readAllBytes(new File(app.getCacheDir(), "outgoing/a_b_c.png").toPath()));

    String shared = "content://com.elbetix.app.fileprovider/outgoing/a_b_c.png";
    AppHost.resolved(app, "ElbetixFiles", "shareFile", options);
    Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(shared, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    // The read grant lets the receiving app open the content URI.
    assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    AppHost.resolved(app, "ElbetixFiles", "openWith", options);
    Intent view = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(shared, view.getDataString());
    assertEquals("image/png", view.getType());

    // A 404 from the server becomes the message "Download failed (404)", so the status code is
    // carried into the rejection.
    assertEquals("Download failed (404)", AppHost.rejected(app, "ElbetixFiles", "shareFile",
      new JSONObject().put("url", server.url() + "/uploads/none.png").toString()).getString("message"));
    server.stop();
  }
}
