/*
 * Tests ElbetixUpdate's download-and-install flow against a ServerStub that serves two fixture
 * archives, a text file and the app's own resource package. The host cannot read signers from an
 * archive, so hostReads registers, for the fixed download path, the package info of a served file
 * together with chosen signers. The app's own entry is given the ownKey signer. The tests check
 * that a newer build with that signer is downloaded with progress events and handed to the
 * installer, and that each other case is refused with its own message.
 */
package com.elbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.elbetix.stub.ServerStub;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

@RunWith(RobolectricTestRunner.class)
public class ElbetixUpdatePluginTest {
  private ServerStub server;
  private File uploads;
  private MainActivity app;
  private PackageManager pm;
  private File target;
  /**
   * This is the signer given to the installed app in setup, and downloads are compared against it.
   */
  private final Signature ownKey = new Signature(new byte[] { 7, 7, 7 });

  @Before
  public void start() throws Exception {
    uploads = Files.createTempDirectory("uploads").toFile();
    Files.copy(new File("target/fixtures/update.apk").toPath(), new File(uploads, "update.apk").toPath());
    Files.copy(new File("target/fixtures/other.apk").toPath(), new File(uploads, "other.apk").toPath());
    // The app's own resource package is served as same.apk, and it is expected to be refused as
    // the version the device already has.
    Files.copy(new File("target/app-resources.ap_").toPath(), new File(uploads, "same.apk").toPath());
    Files.write(new File(uploads, "notes.txt").toPath(), "not an app".getBytes());
    // server.url() starts with https here; the refusal test rewrites it to http to trigger the
    // https rule.
    server = new ServerStub("secret", uploads, new File("target/fixtures/server.p12"));
    app = AppHost.start();
    pm = app.getPackageManager();
    // The plugin downloads to this fixed location. hostReads keys its answer to this path, and
    // refused checks that nothing is left here.
    target = new File(app.getCacheDir(), "updates/ElbeTix-update.apk");
    shadowOf(pm).getInternalMutablePackageInfo("com.elbetix.app").signingInfo = signedBy(ownKey);
  }

  private static SigningInfo signedBy(Signature... signers) {
    SigningInfo info = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
    return info;
  }

  @After
  public void stop() {
    server.stop();
  }

  /** Robolectric reads an archive's package and version but no signers: the test gives the host's
   *  answer for the downloaded file as it reads the served APK, signed by the signers given. */
  private void hostReads(String served, Signature... signers) {
    // Reads the served file's real package name and version, replaces only its signing info, and
    // registers the result for the download path.
    android.content.pm.PackageInfo info = pm.getPackageArchiveInfo(new File(uploads, served).getPath(), 0);
    info.signingInfo = signedBy(signers);
    shadowOf(pm).setPackageArchiveInfo(target.getPath(), info);
  }

  private JSONObject download(String file) throws Exception {
    return AppHost.call(app, "ElbetixUpdate", "download", new JSONObject().put("url", server.url() + "/uploads/" + file).toString());
  }

  @Test
  public void newerBuildIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
    hostReads("update.apk", ownKey);
    // The progress listener stays registered, so each event it receives carries its callbackId.
    // The check below looks for any event whose fraction is above 0.
    String listener = AppHost.post(app, "ElbetixUpdate", "addListener", "{eventName: 'progress'}");
    JSONObject done = download("update.apk");
    assertEquals(target.getPath(), done.getJSONObject("data").getString("path"));
    assertTrue(AppHost.sent.stream().anyMatch(m -> listener.equals(m.optString("callbackId"))
      && m.optJSONObject("data") != null && m.optJSONObject("data").optDouble("fraction") > 0));

    // With installs from unknown sources not allowed, installPermission reports false and install
    // rejects with NEEDS_PERMISSION. openInstallSettings then opens the manage-unknown-sources
    // screen for this package.
    shadowOf(pm).setCanRequestPackageInstalls(false);
    assertFalse(AppHost.resolved(app, "ElbetixUpdate", "installPermission", "{}").getBoolean("allowed"));
    String path = new JSONObject().put("path", target.getPath()).toString();
    assertEquals("NEEDS_PERMISSION", AppHost.rejected(app, "ElbetixUpdate", "install", path).getString("code"));
    AppHost.resolved(app, "ElbetixUpdate", "openInstallSettings", "{}");
    Intent settings = shadowOf(app.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.elbetix.app", settings.getDataString());

    shadowOf(pm).setCanRequestPackageInstalls(true);
    AppHost.resolved(app, "ElbetixUpdate", "install", path);
    Intent installer = shadowOf(app.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertEquals("content://com.elbetix.app.fileprovider/updates/ElbeTix-update.apk", installer.getDataString());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  /**
   * Downloads a file and expects a rejection with the given message and no file left at the
   * target. It then waits for the plugin's downloading flag to drop, so that the next download is
   * not refused as busy.
   */
  private void refused(String file, String message) throws Exception {
    JSONObject answer = download(file);
    assertFalse(answer.getBoolean("success"));
    assertEquals(message, answer.getJSONObject("error").getString("message"));
    assertFalse(target.exists());
    // the worker clears its flag just after it answers
    Object plugin = AppHost.plugins(app).get("ElbetixUpdate").getInstance();
    while ((boolean) AppHost.field(ElbetixUpdatePlugin.class, "downloading").get(plugin)) Thread.sleep(5);
  }

  @Test
  public void anythingButANewerBuildOfThisAppBySameSignerIsRefused() throws Exception {
    // The plain-http link is refused first. Then a 404, a file that is not an app, another
    // package, the same version and a foreign signer each get their own message.
    assertEquals("A https download link is required", AppHost.rejected(app, "ElbetixUpdate", "download",
      new JSONObject().put("url", server.url().replace("https:", "http:") + "/uploads/update.apk").toString()).getString("message"));
    refused("missing.apk", "The server answered 404");
    refused("notes.txt", "The download isn't a valid app");
    hostReads("other.apk", ownKey);
    refused("other.apk", "The download isn't ElbeTix");
    hostReads("same.apk", ownKey);
    refused("same.apk", "You already have this version");
    hostReads("update.apk", new Signature(new byte[] { 1, 2, 3 }));
    refused("update.apk", "The download isn't signed by ElbeTix");

    // The first download is posted without waiting, so the second arrives while the flag is still
    // set and is refused as "Already downloading". Awaiting the first call afterwards lets it
    // finish.
    String first = AppHost.post(app, "ElbetixUpdate", "download", new JSONObject().put("url", server.url() + "/uploads/notes.txt").toString());
    assertEquals("Already downloading", AppHost.rejected(app, "ElbetixUpdate", "download",
      new JSONObject().put("url", server.url() + "/uploads/notes.txt").toString()).getString("message"));
    AppHost.awaitSent(app, first);
    // install refuses this file even though it exists, because it lies outside the updates folder.
    File outside = new File(app.getCacheDir(), "outside.apk");
    Files.write(outside.toPath(), new byte[1]);
    assertEquals("Download the update first", AppHost.rejected(app, "ElbetixUpdate", "install",
      new JSONObject().put("path", outside.getPath()).toString()).getString("message"));
  }
}
