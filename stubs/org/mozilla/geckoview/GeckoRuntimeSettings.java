// Stand-in for GeckoView's GeckoRuntimeSettings (the engine is served by no registry here). With no
// engine to configure, the builder takes the settings and keeps none of them.
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    public static class Builder {
        public Builder aboutConfigEnabled(boolean enabled) {
            return this;
        }

        public Builder contentBlocking(ContentBlocking.Settings contentBlocking) {
            return this;
        }

        public Builder loginAutofillEnabled(boolean enabled) {
            return this;
        }

        public GeckoRuntimeSettings build() {
            return new GeckoRuntimeSettings();
        }
    }
}
