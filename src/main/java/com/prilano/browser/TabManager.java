package com.prilano.browser;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;

/**
 * Registry of open tabs, one {@link GeckoSession} each, and the index of
 * the selected tab.
 */
public final class TabManager {

    /** One tab. */
    public static final class Tab {
        private final GeckoSession session;
        private String title;
        private String url;
        private final boolean isPrivate;
        private boolean needsRecovery;
        private boolean canGoBack;

        public Tab(GeckoSession session, String title, String url, boolean isPrivate) {
            this.session = session;
            this.title = title;
            this.url = url;
            this.isPrivate = isPrivate;
        }

        public GeckoSession getSession() {
            return session;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public boolean isPrivate() {
            return isPrivate;
        }

        public boolean getNeedsRecovery() {
            return needsRecovery;
        }

        public void setNeedsRecovery(boolean needsRecovery) {
            this.needsRecovery = needsRecovery;
        }

        public boolean getCanGoBack() {
            return canGoBack;
        }

        public void setCanGoBack(boolean canGoBack) {
            this.canGoBack = canGoBack;
        }
    }

    /** The application-wide tab registry. */
    public static final TabManager INSTANCE = new TabManager();

    private final List<Tab> tabs = new ArrayList<>();
    /**
     * -1 means no tab is selected. Otherwise the value is an index into tabs.
     */
    private int currentIndex = -1;

    private TabManager() {
    }

    /** Return the selected tab, opening a new one if there is none. */
    public Tab ensureInitialTab(String url) {
        Tab current = getCurrent();
        if (current == null) {
            // newTab also selects the tab, so the next getCurrent returns it.
            return newTab(url, false);
        }
        return current;
    }

    /**
     * Create a tab with a new, opened session that loads {@code url},
     * and select it.
     */
    public Tab newTab(String url, boolean isPrivate) {
        GeckoSession session = new GeckoSession(new GeckoSessionSettings.Builder()
                .usePrivateMode(isPrivate)
                .build());
        // The session is opened on the shared runtime before load is called. Outside the main
        // process getRuntime throws, so no tab is added.
        session.open(SynoBrowserApp.Companion.getRuntime());
        session.load(new GeckoSession.Loader().uri(url));
        Tab tab = new Tab(session, "", url, isPrivate);
        tabs.add(tab);
        // New tabs go at the end and become selected.
        currentIndex = tabs.size() - 1;
        return tab;
    }

    /**
     * Register an existing session as a new tab and select it.
     */
    public Tab adopt(GeckoSession session, String url, boolean isPrivate) {
        // Unlike newTab, the session is neither opened nor loaded here; it is used as the caller
        // passes it.
        Tab tab = new Tab(session, "", url, isPrivate);
        tabs.add(tab);
        currentIndex = tabs.size() - 1;
        return tab;
    }

    /**
     * Close and remove the tab at {@code index}. Closing the last tab
     * leaves no tab selected.
     */
    public void close(int index) {
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        // The session is closed before the tab is removed, so a removed tab never leaves an open
        // session behind.
        tabs.get(index).getSession().close();
        tabs.remove(index);
        if (tabs.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Removing at or before the selection shifts it left. Example: tabs A, B, C with 2
        // selected; closing 0 selects 1, which is still C. Closing selected 0 keeps 0, now the
        // next tab.
        if (index <= currentIndex) {
            currentIndex = Math.max(0, currentIndex - 1);
        }
    }

    /** Select the tab at an arbitrary index (no-op when out of range). */
    public void select(int index) {
        if (index >= 0 && index < tabs.size()) {
            currentIndex = index;
        }
    }

    public List<Tab> getTabs() {
        // Returns the backing list, not a copy.
        return tabs;
    }

    /**
     * Tab does not override equals, so this matches by identity and gives -1 for a tab that is not
     * registered.
     */
    public int indexOf(Tab tab) {
        return tabs.indexOf(tab);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public Tab getCurrent() {
        return currentIndex >= 0 && currentIndex < tabs.size() ? tabs.get(currentIndex) : null;
    }
}
