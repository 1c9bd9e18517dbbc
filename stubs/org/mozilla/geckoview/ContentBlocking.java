// Stand-in for GeckoView's ContentBlocking (the engine is served by no registry here). With no
// engine to block anything, the builder takes the settings and keeps none of them.
package org.mozilla.geckoview;

public class ContentBlocking {
    public static class Settings {
        public static class Builder {
            public Builder antiTracking(int categories) {
                return this;
            }

            public Builder cookieBehavior(int behavior) {
                return this;
            }

            public Builder enhancedTrackingProtectionLevel(int level) {
                return this;
            }

            public Settings build() {
                return new Settings();
            }
        }
    }
}
