// Stand-in for GeckoView's GeckoRuntime (the engine is served by no registry here): holds the
// app's context and settings and its extension controller; there is no engine process behind it.
package org.mozilla.geckoview;

import android.content.Context;
import android.content.res.Configuration;

public class GeckoRuntime {
    final Context context;
    final GeckoRuntimeSettings settings;
    private final WebExtensionController webExtensionController = new WebExtensionController(this);

    private GeckoRuntime(Context context, GeckoRuntimeSettings settings) {
        this.context = context.getApplicationContext();
        this.settings = settings;
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(context, settings);
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    /** The engine would relayout its pages; the stand-in has none. */
    public void configurationChanged(Configuration newConfig) {}
}
