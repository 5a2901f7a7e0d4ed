package com.elbetix.app;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/** Routes the media URLs that {@link MediaCache} handles through the cache. */
public class CachingWebViewClient extends BridgeWebViewClient {

    private final MediaCache cache;

    public CachingWebViewClient(Bridge bridge, MediaCache cache) {
        super(bridge);
        this.cache = cache;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Only requests the media cache claims take this branch. All other requests keep the
        // bridge's default handling below.
        if (MediaCache.handles(request)) {
            try {
                // A null from intercept and any thrown exception both end in the null return, so
                // the WebView fetches the resource itself.
                WebResourceResponse cached = cache.intercept(request);
                if (cached != null) return cached;
            } catch (Exception e) {
                // Any cache failure falls through to the network.
                Log.w("ElbetixMediaCache", "falling back to network: " + e);
            }
            // null -> the WebView loads the resource from the network itself.
            return null;
        }
        return super.shouldInterceptRequest(view, request);
    }
}
