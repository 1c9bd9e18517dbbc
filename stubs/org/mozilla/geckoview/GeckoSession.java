// Stand-in for GeckoView's GeckoSession (the engine is served by no registry here). It fetches and
// renders nothing: it keeps what it was asked to load in its own back stack and reports to its
// delegates as the engine does, later and on the main thread: page start, progress, can-go-back,
// then page stop once the (empty) load has taken LOAD_MILLIS.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    static final long LOAD_MILLIS = 100;

    private final GeckoSessionSettings settings;
    private final List<String> backStack = new ArrayList<>();
    private int index = -1;
    private boolean open;
    private ProgressDelegate progressDelegate;
    private ContentDelegate contentDelegate;
    private NavigationDelegate navigationDelegate;
    private final SessionFinder finder = new SessionFinder();
    private final Autofill.Session autofillSession = new Autofill.Session();
    private final WebExtension.SessionController webExtensionController =
            new WebExtension.SessionController();

    public GeckoSession(GeckoSessionSettings settings) {
        this.settings = settings;
    }

    /**
     * This stub ignores the runtime and lets a second open succeed, unlike GeckoView, which throws
     * IllegalStateException when the session is already open.
     */
    public void open(GeckoRuntime runtime) {
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public void load(Loader loader) {
        backStack.subList(index + 1, backStack.size()).clear();
        backStack.add(loader.uri);
        index = backStack.size() - 1;
        report();
    }

    public void reload() {
        if (index >= 0) report();
    }

    public void goBack() {
        if (index > 0) {
            index--;
            report();
        }
    }

    public void exitFullScreen() {
        post(0, () -> {
            if (contentDelegate != null) contentDelegate.onFullScreen(this, false);
        });
    }

    private void report() {
        String uri = backStack.get(index);
        boolean canGoBack = index > 0;
        post(0, () -> {
            if (progressDelegate != null) {
                progressDelegate.onPageStart(this, uri);
                // Progress is fixed here at 50 and then 100, whereas GeckoView reports the
                // engine's actual load progress.
                progressDelegate.onProgressChange(this, 50);
            }
            if (navigationDelegate != null) navigationDelegate.onCanGoBack(this, canGoBack);
        });
        post(LOAD_MILLIS, () -> {
            if (progressDelegate != null) {
                progressDelegate.onProgressChange(this, 100);
                progressDelegate.onPageStop(this, true);
            }
        });
    }

    private static void post(long delayMillis, Runnable task) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }

    public GeckoSessionSettings getSettings() {
        return settings;
    }

    public SessionFinder getFinder() {
        return finder;
    }

    public Autofill.Session getAutofillSession() {
        return autofillSession;
    }

    public WebExtension.SessionController getWebExtensionController() {
        return webExtensionController;
    }

    public ProgressDelegate getProgressDelegate() {
        return progressDelegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public ContentDelegate getContentDelegate() {
        return contentDelegate;
    }

    public void setContentDelegate(ContentDelegate delegate) {
        contentDelegate = delegate;
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public static class Loader {
        String uri;

        public Loader uri(String uri) {
            this.uri = uri;
            return this;
        }
    }

    /** Find in page; with no page content the stand-in keeps only the last request. */
    public static class SessionFinder {
        public String searchString;
        public int flags;

        /**
         * Resolves with no value in this stub, unlike GeckoView, whose find resolves with a
         * FinderResult describing the matches.
         */
        public GeckoResult<Void> find(String searchString, int flags) {
            this.searchString = searchString;
            this.flags = flags;
            return GeckoResult.fromValue(null);
        }

        public void clear() {
            searchString = null;
            flags = 0;
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {}

        default void onPageStop(GeckoSession session, boolean success) {}

        default void onProgressChange(GeckoSession session, int progress) {}
    }

    public interface ContentDelegate {
        default void onTitleChange(GeckoSession session, String title) {}

        default void onCloseRequest(GeckoSession session) {}

        default void onFullScreen(GeckoSession session, boolean fullScreen) {}

        default void onCrash(GeckoSession session) {}

        default void onKill(GeckoSession session) {}

        default void onExternalResponse(GeckoSession session, WebResponse response) {}
    }

    public interface NavigationDelegate {
        default void onCanGoBack(GeckoSession session, boolean canGoBack) {}

        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
            return null;
        }
    }
}
