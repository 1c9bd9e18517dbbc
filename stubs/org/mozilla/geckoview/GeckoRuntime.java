// Stand-in for GeckoView's GeckoRuntime (the engine is served by no registry here): holds the
// app's context and its extension controller; there is no engine process behind it.
package org.mozilla.geckoview;

import android.content.Context;
import android.content.res.Configuration;

public class GeckoRuntime {
    final Context context;
    private final WebExtensionController webExtensionController = new WebExtensionController(this);

    private GeckoRuntime(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(context);
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    /** The engine would relayout its pages; the stand-in has none. */
    public void configurationChanged(Configuration newConfig) {}
}
