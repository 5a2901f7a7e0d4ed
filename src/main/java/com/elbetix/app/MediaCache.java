package com.elbetix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Disk cache for media the WebView loads. Requests are intercepted, served
 * from cacheDir/media when a copy exists (with Range support), and otherwise
 * fetched once over HTTP and stored while being handed to the WebView.
 *
 * Downloaded bytes are also counted per network class and media type in
 * shared prefs ({@code used.<network>.<type>}), and the cache is trimmed by
 * age and total size according to a user-set policy.
 */
public final class MediaCache {

    /**
     * The only buckets typeOf() returns; breakdown() pre-fills all four so every type appears even
     * at zero.
     */
    static final String[] TYPES = { "photos", "videos", "voice", "files" };

    // Defaults for the trim policy.
    static final long DEFAULT_MAX_BYTES = 2L * 1024 * 1024 * 1024;
    static final int DEFAULT_MAX_AGE_DAYS = 30;
    /**
     * One day in milliseconds, used with maxAgeDays in the trim.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** Bodies up to this are read and stored whole before being served. */
    private static final long DOWNLOAD_WHOLE = 20L * 1024 * 1024;

    /** Keys are path segments of word characters and dashes, optionally with a
     *  lowercase extension - no other dots, so a key cannot leave the cache
     *  dir. */
    private static final Pattern KEY =
            Pattern.compile("^[\\w-]+(/[\\w-]+)*(\\.[a-z0-9]+)?$");
    /**
     * Only a single range matches; a multi-range or malformed header fails the match and
     * fromDisk() serves the whole file with a 200.
     */
    private static final Pattern RANGE =
            Pattern.compile("^bytes=(\\d*)-(\\d*)$");

    private static MediaCache instance;

    public static synchronized MediaCache get(Context c) {
        // Holds the application context, so the singleton never keeps an Activity alive.
        if (instance == null) instance = new MediaCache(c.getApplicationContext());
        return instance;
    }

    private final File dir;
    private final File tmpDir;
    private final SharedPreferences prefs;
    private final Context appContext;
    /**
     * One worker, so trims never run concurrently with each other.
     */
    private final ExecutorService trimmer = Executors.newSingleThreadExecutor();
    /**
     * True while a trim is queued but not yet started; further requests in that window are merged
     * into it.
     */
    private final AtomicBoolean trimQueued = new AtomicBoolean(false);

    private MediaCache(Context c) {
        dir = new File(c.getCacheDir(), "media");
        tmpDir = new File(c.getCacheDir(), "media-tmp");
        dir.mkdirs();
        tmpDir.mkdirs();

        // leftovers of interrupted downloads are never served
        File[] leftovers = tmpDir.listFiles();
        // Temp names are random UUIDs, so nothing in here can be resumed; it is all removed at
        // startup.
        if (leftovers != null) for (File f : leftovers) f.delete();
        prefs = c.getSharedPreferences("elbetix.mediacache", Context.MODE_PRIVATE);
        appContext = c;
    }

    /** Bucket by the key's name: anything mentioning "voice" is voice, the rest
     *  goes by extension. */
    static String typeOf(String key) {
        // Lowercased first, so "Voice_12.OGG" and "a_voice.jpg" both land in voice.
        String k = key.toLowerCase(Locale.ROOT);
        if (k.contains("voice")) return "voice";
        int dot = k.lastIndexOf('.');
        String ext = dot < 0 ? "" : k.substring(dot + 1);
        switch (ext) {
            case "mp4": case "m4v": case "mov": case "mkv": case "webm": case "3gp":
                return "videos";
            case "mp3": case "m4a": case "aac": case "wav": case "ogg": case "oga":
            case "opus": case "flac": case "weba":
                return "voice";
            case "jpg": case "jpeg": case "heic": case "heif": case "png": case "gif":
            case "webp": case "bmp": case "avif":
                return "photos";
            default:
                return "files";
        }
    }


    /** Bytes and file count held per type - {bytes, files}. */
    public Map<String, long[]> breakdown() {
        Map<String, long[]> out = new HashMap<>();
        for (String t : TYPES) out.put(t, new long[] { 0, 0 });
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) {
            long[] s = out.get(typeOf(f.getName()));
            s[0] += f.length(); s[1] += 1;
        }
        return out;
    }

    /** Deletes the cached files of a single type, bucketed the same way as
     *  breakdown(). */
    public void clearType(String type) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) if (typeOf(f.getName()).equals(type)) f.delete();
    }

    /** Current network class for usage counting: "wifi", "mobile", "roaming"
     *  or "none". Anything that is not plain cellular counts as wifi. */
    public String network() {
        try {
            ConnectivityManager cm = appContext.getSystemService(ConnectivityManager.class);
            Network a = cm.getActiveNetwork();
            NetworkCapabilities cap = a == null ? null : cm.getNetworkCapabilities(a);
            if (cap == null) return "none";
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "wifi";
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
                        ? "mobile" : "roaming";
            return "wifi";
        } catch (Exception e) { return "none"; }
    }

    /** Adds downloaded bytes to the counter of the current network class and
     *  the key's type. */
    void count(String key, long bytes) {
        // Zero or negative counts never create or touch a counter.
        if (bytes <= 0) return;
        // For example, "used.wifi.photos" or "used.roaming.videos".
        String k = "used." + network() + "." + typeOf(key);
        // Makes the read-modify-write of one counter atomic across threads calling count().
        synchronized (prefs) {
            prefs.edit().putLong(k, prefs.getLong(k, 0) + bytes).apply();
        }
    }

    /** Snapshot of every usage counter as {network}.{type} -> bytes, plus
     *  "since" (epoch ms of the last reset; 0 = never reset). */
    public Map<String, Long> usage() {
        Map<String, Long> out = new HashMap<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet())
            if (e.getKey().startsWith("used.") && e.getValue() instanceof Long)
                out.put(e.getKey().substring(5), (Long) e.getValue());
        out.put("since", prefs.getLong("usedSince", 0));
        return out;
    }

    public void resetUsage() {
        SharedPreferences.Editor e = prefs.edit();
        for (String k : prefs.getAll().keySet()) if (k.startsWith("used.")) e.remove(k);
        // The removals and the new timestamp go through one editor and are applied together.
        e.putLong("usedSince", System.currentTimeMillis()).apply();
    }

    public long maxBytes() { return prefs.getLong("maxBytes", DEFAULT_MAX_BYTES); }

    public int maxAgeDays() { return prefs.getInt("maxAgeDays", DEFAULT_MAX_AGE_DAYS); }

    public void setPolicy(long maxBytes, int maxAgeDays) {
        // Negative values are stored as 0, and 0 turns that limit off in the trim.
        prefs.edit().putLong("maxBytes", Math.max(0, maxBytes))
                .putInt("maxAgeDays", Math.max(0, maxAgeDays)).apply();
        scheduleTrim();
    }

    /** Total bytes held and the number of cached files - {bytes, files}. */
    public long[] stats() {
        long bytes = 0, files = 0;
        File[] list = dir.listFiles();
        if (list != null) for (File f : list) { bytes += f.length(); files++; }
        return new long[] { bytes, files };
    }

    /** Deletes every cached file. */
    public void clear() {
        File[] list = dir.listFiles();
        if (list != null) for (File f : list) f.delete();
    }

    /** Enforce the limits off the main thread, oldest-first out. */
    public void scheduleTrim() {
        if (!trimQueued.compareAndSet(false, true)) return;
        trimmer.execute(() -> {
            // Cleared before the listing, so a policy change or new file arriving mid-run queues
            // one more pass instead of being lost.
            trimQueued.set(false);
            File[] files = dir.listFiles();
            if (files == null) return;

            long now = System.currentTimeMillis();
            int days = maxAgeDays(); long cap = maxBytes();
            // Sorted once by modification time; touch() keeps recently served files toward the
            // end.
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            long total = 0;
            for (File f : files) total += f.length();
            for (File f : files) {
                // days * DAY is computed in long; 30 days is 2,592,000,000 ms, which is past the
                // int range.
                boolean old = days > 0 && now - f.lastModified() > days * DAY;
                boolean over = cap > 0 && total > cap;
                // The total only drops on a successful delete, so the loop keeps deleting older
                // files until the cap is met.
                if (old || over) { long n = f.length(); if (f.delete()) total -= n; }
            }
        });
    }

    /** GET requests for media URLs: an /uploads/ path, or a signed URL carrying
     *  a Key-Pair-Id query parameter. Anything else goes to the network
     *  untouched. */
    static boolean handles(WebResourceRequest req) {
        if (!"GET".equalsIgnoreCase(req.getMethod())) return false;
        return keyOf(req) != null;
    }

    private static String keyOf(WebResourceRequest req) {
        Uri u = req.getUrl();
        String path = u.getPath();
        // covers hostless file: and content: URLs, none of which can be this app's media
        String host = u.getHost();
        if (path == null || host == null || host.equals("localhost")) return null;
        // "/uploads/ab/cd.jpg" gives "ab/cd.jpg"; a signed URL uses its whole path minus the
        // leading slash.
        String key = path.startsWith("/uploads/") ? path.substring("/uploads/".length())
                : u.getQueryParameter("Key-Pair-Id") != null ? path.substring(1) : null;
        // Rejects empty keys, "..", and any other dot than one final lowercase extension.
        if (key == null || !KEY.matcher(key).matches()) return null;
        return key;
    }

    /** Serve from disk when cached, else fetch and store the body while the
     *  WebView reads it. Called on the WebView's IO thread. */
    WebResourceResponse intercept(WebResourceRequest req) throws IOException {
        String key = keyOf(req);
        if (key == null) return null;

        Map<String, String> reqHeaders = lowerCase(req.getRequestHeaders());
        String range = reqHeaders.get("range");
        String origin = reqHeaders.get("origin");

        // cached copy: serve it and refresh its recency. Copies are kept per host and port: the
        // name starts with a digest of the URL's authority, whose hex digits typeOf() never reads.
        File file = new File(dir, UUID.nameUUIDFromBytes(req.getUrl().getAuthority()
                .getBytes(StandardCharsets.UTF_8)) + "_" + key.replace('/', '_'));
        if (file.isFile()) {
            touch(file);
            return fromDisk(file, mimeOf(key, null), range, origin);
        }

        // not cached: only whole-body requests are fetched here, other ranges
        // go to the network untouched
        if (range != null && !range.trim().matches("bytes=0-")) return null;

        HttpURLConnection conn = (HttpURLConnection) new URL(req.getUrl().toString()).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // Returning null lets the WebView make the request itself.
        if (conn.getResponseCode() != 200) { conn.disconnect(); return null; }

        String mime = mimeOf(key, conn.getContentType());
        long length = conn.getContentLengthLong();

        // Small bodies of known length are downloaded whole and committed only
        // when complete; larger or unknown ones are teed to disk while the
        // WebView streams them.
        File tmp = new File(tmpDir, UUID.randomUUID().toString());
        // getContentLengthLong() is -1 when the length is unknown; that case always takes the
        // streaming path.
        if (length >= 0 && length <= DOWNLOAD_WHOLE) {
            byte[] buf = new byte[65536];
            long read = 0;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(tmp)) {
                int n;
                while ((n = in.read(buf)) != -1) { out.write(buf, 0, n); read += n; }
            } catch (IOException e) {
                tmp.delete();
                throw e;
            } finally {
                conn.disconnect();
            }
            // A connection that drops early can end in a clean EOF, so the byte count must match
            // Content-Length exactly.
            if (read != length) { tmp.delete(); throw new IOException("incomplete download"); }
            // Counted before the rename, because the bytes were downloaded whether or not the copy
            // is kept.
            count(key, read);
            if (!tmp.renameTo(file)) { tmp.delete(); return null; }
            scheduleTrim();
            // Served from the stored file so that a "bytes=0-" request still gets its 206.
            return fromDisk(file, mime, range, origin);
        }

        TeeInputStream tee = new TeeInputStream(conn, tmp, length, file, key);

        Map<String, String> hdrs = baseHeaders(origin);
        // Without a known length, no Content-Length is sent and the WebView reads until the stream
        // ends.
        if (length >= 0) hdrs.put("Content-Length", String.valueOf(length));
        return new WebResourceResponse(mime, null, 200, "OK", hdrs, tee);
    }

    private WebResourceResponse fromDisk(File file, String mime, String range, String origin) throws IOException {
        long size = file.length();
        Map<String, String> hdrs = baseHeaders(origin);
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // "bytes=-" names no range at all and is answered like a request without one.
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            hdrs.put("Content-Length", String.valueOf(size));
            return new WebResourceResponse(mime, null, 200, "OK", hdrs, new FileInputStream(file));
        }

        long start, end;
        if (m.group(1).isEmpty()) {         // bytes=-n : suffix
            // Suffix range: size 1000 with "bytes=-200" gives 800-999; "bytes=-0" gives start
            // 1000, which is answered with a 416.
            start = Math.max(0, size - Long.parseLong(m.group(2)));
            end = size - 1;
        } else {
            start = Long.parseLong(m.group(1));
            // The end is clamped: "bytes=900-5000" on 1000 bytes gives 900-999.
            end = m.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(m.group(2)));
        }
        if (start >= size || start > end) {   // RFC 7233 416
            hdrs.put("Content-Range", "bytes */" + size);
            return new WebResourceResponse(mime, null, 416, "Range Not Satisfiable", hdrs,
                    new ByteArrayInputStream(new byte[0]));
        }

        FileInputStream in = new FileInputStream(file);
        for (long skipped = 0; skipped < start; ) {    // skip() may move less than asked
            long n = in.skip(start - skipped);
            if (n <= 0) break;
            skipped += n;
        }
        hdrs.put("Content-Range", "bytes " + start + "-" + end + "/" + size);
        // Inclusive bounds: 800-999 is 200 bytes.
        hdrs.put("Content-Length", String.valueOf(end - start + 1));
        return new WebResourceResponse(mime, null, 206, "Partial Content", hdrs,
                new LimitedInputStream(in, end - start + 1));
    }

    private static Map<String, String> baseHeaders(String origin) {
        Map<String, String> h = new HashMap<>();
        h.put("Accept-Ranges", "bytes");
        h.put("Cache-Control", "private, max-age=31536000, immutable");
        // Allow the requesting page's origin to use the bytes cross-origin.
        h.put("Access-Control-Allow-Origin", origin == null ? "*" : origin);
        // The allowed origin is echoed per request, so any caching in front of this must key on
        // Origin.
        h.put("Vary", "Origin");
        return h;
    }

    private static void touch(File f) {
        // recency for oldest-first trimming, without hammering the flash on hot files
        long now = System.currentTimeMillis();
        // Only rewritten when more than an hour old.
        if (now - f.lastModified() > 60 * 60 * 1000) f.setLastModified(now);
    }

    /** The server's Content-Type unless it is missing or generic; otherwise a
     *  guess from the key's extension, falling back to octet-stream. */
    private static String mimeOf(String key, String contentType) {
        if (contentType != null && !contentType.isEmpty() && !contentType.startsWith("application/octet-stream"))
            return contentType.split(";")[0].trim();
        int dot = key.lastIndexOf('.');
        String ext = dot < 0 ? "" : key.substring(dot + 1).toLowerCase(Locale.ROOT);
        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return m != null ? m : "application/octet-stream";
    }

    private static Map<String, String> lowerCase(Map<String, String> headers) {
        Map<String, String> out = new HashMap<>();
        if (headers != null) for (Map.Entry<String, String> e : headers.entrySet())
            out.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        return out;
    }

    /** Passes the body through to the WebView while writing it to a temp file,
     *  which becomes the cached copy once the stream ends - if its length
     *  matches Content-Length, or whenever the length was unknown. */
    private final class TeeInputStream extends FilterInputStream {
        private final HttpURLConnection conn;
        private final File tmp, dest;
        private final String key;
        private final long expected;
        private OutputStream out;
        private long written, readBytes;
        private boolean done, counted;

        TeeInputStream(HttpURLConnection conn, File tmp, long expected, File dest, String key) throws IOException {
            super(conn.getInputStream());
            this.key = key;
            this.conn = conn; this.tmp = tmp; this.dest = dest; this.expected = expected;
            this.out = new FileOutputStream(tmp);
        }

        @Override public int read() throws IOException {
            byte[] b = new byte[1];
            int r = read(b, 0, 1);
            // The mask returns the byte as 0-255, so a 0xFF byte is not mistaken for -1 (end of
            // stream).
            return r == -1 ? -1 : b[0] & 0xff;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            int n;
            try { n = super.read(b, off, len); }
            catch (IOException e) { abandon(); throw e; }
            // Still counted after storing is abandoned, since these bytes came over the network
            // anyway.
            if (n > 0) readBytes += n;      // bytes actually handed out, stored or not
            if (n > 0 && out != null) {
                try { out.write(b, off, n); written += n; }
                catch (IOException e) { abandon(); }
            }
            if (n == -1) finish();
            return n;
        }

        private void finish() {
            // Runs only once, even if read() keeps returning -1.
            if (done) return; done = true;
            try {
                if (out != null) {
                    out.close(); out = null;
                    // A dropped connection can look like a clean EOF: a short
                    // body is never kept.
                    if ((expected < 0 || written == expected) && tmp.renameTo(dest)) scheduleTrim();
                }
            } catch (IOException ignored) {
            } finally {
                // After a successful rename the temp file is gone and this does nothing; otherwise
                // it removes the rejected copy.
                tmp.delete();
            }
        }

        private void abandon() {
            try { if (out != null) out.close(); } catch (IOException ignored) {}
            out = null; tmp.delete();
        }

        @Override public void close() throws IOException {
            // Counted once, even if close() is called repeatedly.
            if (!counted) { counted = true; count(key, readBytes); }    // an early close still downloaded those bytes
            if (!done) abandon();         // stopped early: no torn file is kept
            done = true;
            try { super.close(); }
            finally { conn.disconnect(); }
        }
    }

    /** The slice of a file a 206 is allowed to hand out. */
    private static final class LimitedInputStream extends FilterInputStream {
        private long remaining;
        LimitedInputStream(InputStream in, long max) { super(in); remaining = max; }

        @Override public int read() throws IOException {
            if (remaining <= 0) return -1;
            int b = super.read();
            if (b >= 0) remaining--;
            return b;
        }

        @Override public int read(byte[] buf, int off, int len) throws IOException {
            if (remaining <= 0) return -1;
            // The cast is in range because the minimum is at most len.
            int n = super.read(buf, off, (int) Math.min(len, remaining));
            if (n > 0) remaining -= n;
            return n;
        }

        /**
         * The cast is in range because the minimum is at most the int that super.available()
         * returned.
         */
        @Override public int available() throws IOException { return (int) Math.min(super.available(), remaining); }
    }
}
