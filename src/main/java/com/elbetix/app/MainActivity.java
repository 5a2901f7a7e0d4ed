/*
 * Starts the Capacitor bridge with the app's plugins, then routes the WebView's requests through a
 * media cache.
 */
package com.elbetix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which builds the bridge from the
    // registered list.
    registerPlugin(ElbetixMediaPlugin.class);
    registerPlugin(ElbetixCachePlugin.class);
    registerPlugin(ElbetixDbPlugin.class);
    StorePlugins.register(this);
    registerPlugin(ElbetixContactsPlugin.class);
    registerPlugin(ElbetixGooglePlugin.class);
    registerPlugin(ElbetixScreenPlugin.class);
    registerPlugin(ElbetixHomePlugin.class);
    registerPlugin(ElbetixFilesPlugin.class);
    super.onCreate(savedInstanceState);
    // Route WebView requests through the media cache and schedule its trimming.
    MediaCache cache = MediaCache.get(this);
    // getBridge() returns the bridge only after super.onCreate has run, so this has to come after
    // it.
    getBridge().setWebViewClient(new CachingWebViewClient(getBridge(), cache));
    cache.scheduleTrim();
  }
}
