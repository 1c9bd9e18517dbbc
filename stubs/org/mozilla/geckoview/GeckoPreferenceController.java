// Stand-in for GeckoView's GeckoPreferenceController (the engine is served by no registry here):
// keeps the engine prefs that were set, in this process.
package org.mozilla.geckoview;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GeckoPreferenceController {
    static final Map<String, Object> PREFS = new ConcurrentHashMap<>();

    public static GeckoResult<Void> setGeckoPref(String name, Object value, int branch) {
        if (name == null || value == null) {
            return GeckoResult.fromException(new IllegalArgumentException("pref name and value needed"));
        }
        PREFS.put(name, value);
        return GeckoResult.fromValue(null);
    }
}
