/*
 * Lets the web layer update the app in place. download fetches an https APK on a background thread
 * into a cache folder, sends progress events and checks the file against the installed package
 * before resolving with its path. install then hands that path to the system installer through a
 * FileProvider URI. installPermission and openInstallSettings check and request the
 * unknown-sources permission that install needs from Android O on, and the shared downloading flag
 * refuses a second download while one runs.
 */
package com.elbetix.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Downloads an APK over https and runs it through the install prompt.
 *
 * Only a download for the *same app* is accepted: the package name has to match ours,
 * the version code has to be newer and the signature has to be ElbeTix's.
 */
@CapacitorPlugin(name = "ElbetixUpdate")
public class ElbetixUpdatePlugin extends Plugin {
  /**
   * It is cleared by the worker thread and read by plugin calls, hence volatile.
   */
  private volatile boolean downloading = false;

  /**
   * mkdirs runs on every call, so the folder exists again after the system clears the cache.
   */
  private File updatesDir() {
    File dir = new File(getContext().getCacheDir(), "updates");
    dir.mkdirs();
    return dir;
  }

  @PluginMethod
  public void installPermission(PluginCall call) {
    JSObject out = new JSObject();
    // Android has no per-app install permission before O, so the answer there is always true.
    out.put("allowed", Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls());
    call.resolve(out);
  }

  @PluginMethod
  public void openInstallSettings(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
    }
    call.resolve();
  }

  @PluginMethod
  public void download(PluginCall call) {
    final String link = call.getString("url");
    if (link == null || !link.startsWith("https://")) { call.reject("A https download link is required"); return; }
    if (downloading) { call.reject("Already downloading"); return; }
    downloading = true;
    new Thread(() -> {
      // Updates build up; keep only the one being downloaded.
      for (File old : updatesDir().listFiles() != null ? updatesDir().listFiles() : new File[0]) old.delete();
      File target = new File(updatesDir(), "ElbeTix-update.apk");
      HttpURLConnection conn = null;
      try {
        conn = (HttpURLConnection) new URL(link).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        // Only an exact 200 is accepted; any other status fails, and the catch deletes the file.
        int status = conn.getResponseCode();
        if (status != 200) throw new Exception("The server answered " + status);
        // This is -1 when the server sends no Content-Length, and then no progress events are sent
        // and the cut-off check is skipped.
        long length = conn.getContentLengthLong();
        long written = 0; // total bytes downloaded so far
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
          byte[] buffer = new byte[65536];
          int read; long lastTick = 0;
          while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
            written += read;
            // Progress is emitted roughly every 2%: for a 10,000,000-byte file, an event fires
            // each time more than 200,000 new bytes have arrived since the last one.
            if (length > 0 && written - lastTick > length / 50) {
              lastTick = written;
              JSObject event = new JSObject();
              event.put("fraction", (double) written / length);
              notifyListeners("progress", event);
            }
          }
        }
        // A cut-off download looks identical to a finished one to FileOutputStream, so
        // compare against the Content-Length header's promise.
        if (length > 0 && written != length) throw new Exception("The download was cut off");
        verify(target);
        JSObject done = new JSObject();
        done.put("path", target.getAbsolutePath());
        call.resolve(done);
      } catch (Exception failure) {
        // Partial or rejected files are removed, so install, which requires the file to exist,
        // cannot pick them up.
        target.delete();
        call.reject(failure.getMessage() != null ? failure.getMessage() : "Download failed");
      } finally {
        if (conn != null) conn.disconnect();
        // The flag is reset in finally so a failed download does not block later ones.
        downloading = false;
      }
    }).start();
  }

  // Refuses anything that isn't a newer ElbeTix signed with ElbeTix's key.
  private void verify(File apk) throws Exception {
    PackageManager pm = getContext().getPackageManager();
    // GET_SIGNING_CERTIFICATES fills signingInfo from Android P on, while older versions fill only
    // the signatures field; signatures() reads whichever one was requested.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo downloaded = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
    PackageInfo installed = pm.getPackageInfo(getContext().getPackageName(), flags);
    if (downloaded == null) throw new Exception("The download isn't a valid app");
    if (!getContext().getPackageName().equals(downloaded.packageName)) throw new Exception("The download isn't ElbeTix");
    long newCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? downloaded.getLongVersionCode() : downloaded.versionCode;
    long haveCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.getLongVersionCode() : installed.versionCode;
    // An equal version code is refused too, so the running build cannot be reinstalled this way.
    if (newCode <= haveCode) throw new Exception("You already have this version");
    Signature[] want = signatures(installed), got = signatures(downloaded);
    // Arrays.equals compares element by element, so both packages must list the same certificates
    // in the same order.
    if (!Arrays.equals(want, got)) throw new Exception("The download isn't signed by ElbeTix");
  }

  private static Signature[] signatures(PackageInfo info) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (info.signingInfo == null) return new Signature[0];
      // With a single signer this uses the certificate history, which also holds earlier rotated
      // certificates. With several signers it uses the current signer list.
      return info.signingInfo.hasMultipleSigners() ? info.signingInfo.getApkContentsSigners() : info.signingInfo.getSigningCertificateHistory();
    }
    return info.signatures == null ? new Signature[0] : info.signatures;
  }

  @PluginMethod
  public void install(PluginCall call) {
    File apk = call.getString("path") == null ? null : new File(call.getString("path"));
    // The path must lie under the updates cache folder, so only files this plugin downloaded can
    // be installed.
    if (apk == null || !apk.exists() || !apk.getAbsolutePath().startsWith(updatesDir().getAbsolutePath())) { call.reject("Download the update first"); return; }
    Context context = getContext();
    // The NEEDS_PERMISSION code lets the caller recognise this case and send the user through
    // openInstallSettings.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) { call.reject("Allow ElbeTix to install updates first", "NEEDS_PERMISSION"); return; }
    // The authority has to match the FileProvider declared for this package, because the installer
    // gets a content URI instead of a raw file path.
    Uri packageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(packageUri, "application/vnd.android.package-archive");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    context.startActivity(intent);
    call.resolve();
  }
}
