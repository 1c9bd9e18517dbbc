// Stand-in for GeckoView's GeckoSessionSettings (the engine is served by no registry here).
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;
    public static final int USER_AGENT_MODE_DESKTOP = 1;
    public static final int VIEWPORT_MODE_MOBILE = 0;
    public static final int VIEWPORT_MODE_DESKTOP = 1;

    private int userAgentMode = USER_AGENT_MODE_MOBILE;
    private int viewportMode = VIEWPORT_MODE_MOBILE;

    public int getUserAgentMode() {
        return userAgentMode;
    }

    public void setUserAgentMode(int mode) {
        userAgentMode = mode;
    }

    public int getViewportMode() {
        return viewportMode;
    }

    public void setViewportMode(int mode) {
        viewportMode = mode;
    }

    public static class Builder {
        private final GeckoSessionSettings settings = new GeckoSessionSettings();

        /** The stand-in stores no history or cookies, so private mode changes nothing here. */
        public Builder usePrivateMode(boolean flag) {
            return this;
        }

        public GeckoSessionSettings build() {
            return settings;
        }
    }
}
