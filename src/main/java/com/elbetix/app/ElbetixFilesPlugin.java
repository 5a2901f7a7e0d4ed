/*
 * Downloads a file from a URL into the app's cache, then copies it into shared storage, hands it
 * to the system share sheet, or offers it to viewer apps. Each of the three plugin methods reads
 * url, name and mime from the call, queues work on one background thread, and runs download first,
 * so downloads run one at a time in call order. The cached file reaches other apps through
 * shareUri as a content URI with a read grant. Every failure inside the queued work rejects the
 * call with the exception's message.
 */
package com.elbetix.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * "Save to gallery" (images/videos → the MediaStore; other files →
 * Downloads/ElbeTix), "Share" (the system share sheet) and "Open with".
 * Files are downloaded to the app cache first.
 */
@CapacitorPlugin(name = "ElbetixFiles")
public class ElbetixFilesPlugin extends Plugin {

  /**
   * A single worker thread runs the plugin's network and disk work in order, off the thread that
   * delivered the call.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();

  /** Downloads a URL into app cache and returns the file. */
  private File download(String url, String name) throws Exception {
    File dir = new File(getContext().getCacheDir(), "outgoing");
    if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("No cache folder");
    // Characters that are illegal or that separate paths in file names become underscores, so
    // "a/b:c.pdf" is saved as "a_b_c.pdf" directly inside outgoing. A later download with the same
    // sanitized name overwrites the earlier file.
    File out = new File(dir, name.replaceAll("[\\\\/:*?\"<>|]", "_"));
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Connecting gives up after 15 seconds and any single read after 60; a timeout throws and the
    // calling method rejects.
    c.setConnectTimeout(15000);
    c.setReadTimeout(60000);
    // getResponseCode() opens the connection. Any status of 300 or above, such as a redirect
    // that isn't followed, rejects before a cache file is created.
    int status = c.getResponseCode();
    if (status >= 300) {
      c.disconnect();
      throw new IllegalStateException("Download failed (" + status + ")");
    }
    // The body is copied in 64 KiB chunks, and both streams close and the connection disconnects
    // even if copying throws.
    try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(out)) {
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
    } finally {
      c.disconnect();
    }
    return out;
  }

  /**
   * The authority is the package name plus ".fileprovider". FileProvider throws
   * IllegalArgumentException when the file lies outside the paths configured for that authority,
   * and the calling plugin method then rejects.
   */
  private Uri shareUri(File file) {
    return FileProvider.getUriForFile(getContext(),
      getContext().getPackageName() + ".fileprovider", file);
  }

  @PluginMethod
  public void saveToGallery(PluginCall call) {
    // A missing url makes the URL constructor throw inside the worker, which rejects the call.
    // name and mime fall back to "ElbeTix" and a generic binary type.
    String url = call.getString("url");
    String name = call.getString("name", "ElbeTix");
    String mime = call.getString("mime", "application/octet-stream");
    io.execute(() -> {
      try {
        File file = download(url, name);
        ContentResolver resolver = getContext().getContentResolver();
        // Only the mime prefix picks the target: "image/png" goes to Pictures, "video/mp4" goes to
        // Movies, and anything else, including the default type, goes to Downloads.
        boolean isImage = mime.startsWith("image/");
        boolean isVideo = mime.startsWith("video/");
        // RELATIVE_PATH and the Downloads collection used below need API 29, so older devices skip
        // the MediaStore path entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          // Before API 29, hand the file to the system share sheet instead.
          Intent send = new Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, shareUri(file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          getActivity().startActivity(Intent.createChooser(send, "Save " + name));
          // Resolves once the chooser is launched; whether the user actually saves anything is not
          // reported back.
          call.resolve();
          return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        String folder = isImage
          ? Environment.DIRECTORY_PICTURES
          : (isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS);
        // For an image this gives "Pictures/ElbeTix", for a video "Movies/ElbeTix", and for anything
        // else "Download/ElbeTix".
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/ElbeTix");
        Uri collection = isImage
          ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
          : (isVideo
            ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            : MediaStore.Downloads.EXTERNAL_CONTENT_URI);
        // Inserting creates the MediaStore entry. A null result means the provider refused it, and
        // then no bytes are written.
        Uri saved = resolver.insert(collection, values);
        if (saved == null) throw new IllegalStateException("Couldn't save");
        // Copies the cached file into the new entry with the same 64 KiB loop that download uses.
        try (InputStream in = new FileInputStream(file);
             OutputStream os = resolver.openOutputStream(saved)) {
          byte[] buf = new byte[65536];
          int n;
          while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
        call.resolve();
      } catch (Exception e) {
        call.reject(e.getMessage());
      }
    });
  }

  @PluginMethod
  public void shareFile(PluginCall call) {
    String url = call.getString("url");
    String name = call.getString("name", "ElbeTix");
    String mime = call.getString("mime", "application/octet-stream");
    io.execute(() -> {
      try {
        File file = download(url, name);
        Intent share = new Intent(Intent.ACTION_SEND)
          .setType(mime)
          .putExtra(Intent.EXTRA_STREAM, shareUri(file))
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Extra text is attached only when it is non-empty; otherwise receivers get just the file.
        String text = call.getString("text");
        if (text != null && !text.isEmpty()) share.putExtra(Intent.EXTRA_TEXT, text);
        getActivity().startActivity(Intent.createChooser(share, "Share " + name));
        call.resolve();
      } catch (Exception e) {
        call.reject(e.getMessage());
      }
    });
  }

  /** ACTION_VIEW on the downloaded file with an explicit mime type and a
   *  read grant, offered through a chooser. */
  @PluginMethod
  public void openWith(PluginCall call) {
    String url = call.getString("url");
    String name = call.getString("name", "ElbeTix");
    String mime = call.getString("mime", "application/octet-stream");
    io.execute(() -> {
      try {
        File file = download(url, name);
        // The mime is set explicitly with the data rather than inferred, so viewer apps are
        // matched on the caller's type. The read grant lets the chosen app open the cached file.
        Intent view = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(shareUri(file), mime)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(Intent.createChooser(view, "Open with"));
        // Resolves as soon as the chooser is shown, not after an app opens the file.
        call.resolve();
      } catch (Exception e) {
        call.reject(e.getMessage());
      }
    });
  }
}
