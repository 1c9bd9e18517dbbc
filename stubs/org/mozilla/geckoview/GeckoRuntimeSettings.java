// Stand-in for GeckoView's GeckoRuntimeSettings (the engine is served by no registry here).
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    boolean aboutConfigEnabled;
    boolean loginAutofillEnabled;
    ContentBlocking.Settings contentBlocking;

    public static class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder aboutConfigEnabled(boolean enabled) {
            settings.aboutConfigEnabled = enabled;
            return this;
        }

        public Builder contentBlocking(ContentBlocking.Settings contentBlocking) {
            settings.contentBlocking = contentBlocking;
            return this;
        }

        public Builder loginAutofillEnabled(boolean enabled) {
            settings.loginAutofillEnabled = enabled;
            return this;
        }

        public GeckoRuntimeSettings build() {
            return settings;
        }
    }
}
