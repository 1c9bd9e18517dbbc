// Stand-in for GeckoView's ContentBlocking (the engine is served by no registry here).
package org.mozilla.geckoview;

public class ContentBlocking {
    public static class Settings {
        int antiTracking;
        int cookieBehavior;
        int enhancedTrackingProtectionLevel;

        public static class Builder {
            private final Settings settings = new Settings();

            public Builder antiTracking(int categories) {
                settings.antiTracking = categories;
                return this;
            }

            public Builder cookieBehavior(int behavior) {
                settings.cookieBehavior = behavior;
                return this;
            }

            public Builder enhancedTrackingProtectionLevel(int level) {
                settings.enhancedTrackingProtectionLevel = level;
                return this;
            }

            public Settings build() {
                return settings;
            }
        }
    }
}
