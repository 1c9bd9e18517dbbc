// Stand-in for GeckoView's WebExtension (the engine is served by no registry here): an installed
// extension, the ports its content scripts open to the app, and each session's message delegates.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WebExtension {
    public final String id;
    public final String location;

    WebExtension(String id, String location) {
        this.id = id;
        this.location = location;
    }

    public interface MessageDelegate {
        default void onConnect(Port port) {}
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {}

        default void onDisconnect(Port port) {}
    }

    /**
     * A content script's connection. postMessage delivers to the content side; with no page script
     * running here, the port keeps what was posted in {@link #posted}.
     */
    public static class Port {
        public final String name;
        public final List<Object> posted = new ArrayList<>();
        protected PortDelegate delegate;

        protected Port(String name) {
            this.name = name;
        }

        public void postMessage(JSONObject message) {
            posted.add(message);
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }
    }

    /** A session's message delegates, one per extension and native app name. */
    public static class SessionController {
        private final Map<String, MessageDelegate> delegates = new HashMap<>();

        public MessageDelegate getMessageDelegate(WebExtension extension, String nativeApp) {
            return delegates.get(extension.id + "/" + nativeApp);
        }

        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate,
                String nativeApp) {
            delegates.put(extension.id + "/" + nativeApp, delegate);
        }
    }
}
