package com.elbetix.app;

import com.getcapacitor.BridgeActivity;

/**
 * Registers this build's extra Capacitor plugins on the bridge activity.
 */
final class StorePlugins {
    private StorePlugins() {}

    /**
     * Each plugin class needs its own registerPlugin call on the given activity.
     */
    static void register(BridgeActivity activity) {
        activity.registerPlugin(ElbetixUpdatePlugin.class);
    }
}
