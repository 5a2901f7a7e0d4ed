/*
 * Exposes the media cache to the web layer: its size and limits, new limits, clearing it in whole
 * or by type, and its per-type breakdown, usage counters and network type. Each method reaches the
 * cache through MediaCache.get with the plugin context and answers with a JSObject whose keys
 * mirror the cache's values. getInfo and clear run on the bridge's executor and clearType on a new
 * thread, while the other methods work on the thread that delivers the call.
 */
package com.elbetix.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

/** Management bridge for the video MediaCache. */
@CapacitorPlugin(name = "ElbetixCache")
public class ElbetixCachePlugin extends Plugin {

    /**
     * The cache is looked up on every call rather than kept in a field.
     */
    private MediaCache cache() {
        return MediaCache.get(getContext());
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        getBridge().execute(() -> {
            long[] s = cache().stats(); // runs on the bridge's background thread
            JSObject out = new JSObject();
            // stats() is read as a pair: index 0 is the byte total and index 1 the file count.
            out.put("bytes", s[0]);
            out.put("files", s[1]);
            out.put("maxBytes", cache().maxBytes());
            out.put("maxAgeDays", cache().maxAgeDays());
            call.resolve(out);
        });
    }

    @PluginMethod
    public void setPolicy(PluginCall call) {
        // maxBytes past the int range arrives as a Long, which getDouble would pass over.
        Object maxBytes = call.getData().opt("maxBytes");
        // A missing or non-numeric value becomes null, which keeps the current size limit; for
        // example 3000000000 arrives as a Long, widens to 3.0E9 and returns to 3000000000 through
        // longValue.
        Double bytes = maxBytes instanceof Number ? ((Number) maxBytes).doubleValue() : null;
        Integer days = call.getInt("maxAgeDays");
        // An omitted field keeps its current limit, so one limit can change alone. longValue
        // drops any fraction of maxBytes.
        cache().setPolicy(bytes != null ? bytes.longValue() : cache().maxBytes(),
                days != null ? days : cache().maxAgeDays());
        // Unlike getInfo and clear, this runs setPolicy on the calling thread and resolves with no
        // data.
        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // The call resolves only after clear() has returned on the executor.
        getBridge().execute(() -> {
            cache().clear();
            call.resolve();
        });
    }

    @PluginMethod
    public void getBreakdown(PluginCall call) {
        JSObject out = new JSObject();
        // Each entry maps a type key to {bytes, files}, taken from indexes 0 and 1 of its array.
        for (Map.Entry<String, long[]> e : cache().breakdown().entrySet()) {
            JSObject v = new JSObject();
            v.put("bytes", e.getValue()[0]);
            v.put("files", e.getValue()[1]);
            out.put(e.getKey(), v);
        }
        call.resolve(out);
    }

    @PluginMethod
    public void clearType(PluginCall call) {
        final String prefix = call.getString("type", "");
        // A new thread is started for each call, which resolves once clearType returns.
        new Thread(() -> { cache().clearType(prefix); call.resolve(); }).start();
    }

    @PluginMethod
    public void getUsage(PluginCall call) {
        JSObject out = new JSObject();
        // Each usage counter is copied under its own key.
        for (Map.Entry<String, Long> e : cache().usage().entrySet()) out.put(e.getKey(), e.getValue());
        call.resolve(out);
    }

    @PluginMethod
    public void resetUsage(PluginCall call) {
        cache().resetUsage();
        call.resolve();
    }

    @PluginMethod
    public void getNetwork(PluginCall call) {
        JSObject out = new JSObject();
        out.put("type", cache().network());
        call.resolve(out);
    }
}
