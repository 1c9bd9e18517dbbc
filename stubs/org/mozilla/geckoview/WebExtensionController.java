// Stand-in for GeckoView's WebExtensionController (the engine is served by no registry here):
// installs a built-in extension by reading its manifest.json from the app's assets.
package org.mozilla.geckoview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class WebExtensionController {
    private static final String ASSETS = "resource://android/assets/";

    private final GeckoRuntime runtime;

    WebExtensionController(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    /** Resolves with the extension at {@code uri} when its manifest names {@code id}. */
    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        if (!uri.startsWith(ASSETS)) {
            return GeckoResult.fromException(new IllegalArgumentException("not a built-in: " + uri));
        }
        String path = uri.substring(ASSETS.length()).replaceAll("/*$", "") + "/manifest.json";
        try (InputStream in = runtime.context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) >= 0; ) out.write(buf, 0, n);
            JSONObject manifest = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            String declared = manifest.getJSONObject("browser_specific_settings")
                    .getJSONObject("gecko").getString("id");
            if (!declared.equals(id)) {
                throw new IllegalArgumentException("manifest names " + declared + ", not " + id);
            }
            return GeckoResult.fromValue(new WebExtension(id, uri));
        } catch (Exception e) {
            return GeckoResult.fromException(e);
        }
    }
}
