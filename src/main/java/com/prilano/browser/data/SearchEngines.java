package com.prilano.browser.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user-selectable search engines.  A search is just a URL template that
 * gets the query substituted in.  Several engines are built in; users can also
 * add their own (e.g. "https://host/search?q=%s").
 *
 * The selected engine's template is stored under the {@code search_url} key,
 * the same one {@link Prefs} uses for the search URL.
 */
public final class SearchEngines {

    public static final String PLACEHOLDER  = "%s";
    /**
     * This is the same key Prefs uses for the search URL, so selecting an engine here changes
     * Prefs.getSearchUrl(), and setting it there changes the selection here.
     */
    private static final String KEY_SELECTED = "search_url";
    private static final String KEY_CUSTOM   = "custom_search_engines";

    public static final Companion Companion = new Companion();

    /**
     * Arrays.asList gives a fixed-size list, and getBuiltIns hands out this same instance.
     * Calling add or remove on it throws UnsupportedOperationException.
     */
    private static final List<SearchEngine> BUILT_INS = Arrays.asList(
        new SearchEngine("Quickfind",      "https://search.example/search?q=",        true),
        new SearchEngine("DuckDuckGo",     "https://duckduckgo.com/?q=",              true),
        new SearchEngine("Startpage",      "https://www.startpage.com/sp/search?query=", true),
        new SearchEngine("Brave Search",   "https://search.brave.com/search?q=",      true),
        new SearchEngine("Ecosia",         "https://www.ecosia.org/search?q=",        true),
        new SearchEngine("Mojeek",         "https://www.mojeek.com/search?q=",        true),
        new SearchEngine("Wikipedia",      "https://en.wikipedia.org/w/index.php?search=", true),
        new SearchEngine("Google",         "https://www.google.com/search?q=",        true),
        new SearchEngine("Bing",           "https://www.bing.com/search?q=",          true)
    );

    private final SharedPreferences prefs;

    public SearchEngines(@NonNull Context context) {
        this.prefs = context.getApplicationContext()
            .getSharedPreferences("syno_browser_prefs", Context.MODE_PRIVATE);
    }

    /** Built-ins followed by the user's own added engines. */
    public @NonNull List<SearchEngine> all() {
        List<SearchEngine> out = new ArrayList<>(BUILT_INS);
        out.addAll(custom());
        return out;
    }

    public @NonNull String getSelectedTemplate() {
        return prefs.getString(KEY_SELECTED, "https://search.example/search?q=");
    }

    public void setSelectedTemplate(@NonNull String template) {
        prefs.edit().putString(KEY_SELECTED, template).apply();
    }

    /** The engine whose template matches the stored selection, or null. */
    public @Nullable SearchEngine selected() {
        String cur = getSelectedTemplate();
        // Matching is by exact template string, and the first match wins. Built-ins come first, so
        // a custom engine that shares a built-in's template resolves to the built-in.
        for (SearchEngine e : all()) if (e.getTemplate().equals(cur)) return e;
        return null;
    }

    /** The user's added engines (built-ins are never stored); empty if none or unreadable. */
    public @NonNull List<SearchEngine> custom() {
        String raw = prefs.getString(KEY_CUSTOM, null);
        // Collections.emptyList is immutable, so callers must copy it before modifying it, as add
        // and remove do.
        if (raw == null) return Collections.emptyList();
        try {
            JSONArray arr = new JSONArray(raw);
            List<SearchEngine> out = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); ++i) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new SearchEngine(o.getString("name"), o.getString("template"), false));
            }
            return out;
        } catch (Throwable t) { return Collections.emptyList(); }
    }

    /** Persist the user's added engines. */
    private void save(@NonNull List<SearchEngine> engines) {
        try {
            JSONArray arr = new JSONArray();
            for (SearchEngine e : engines) {
                arr.put(new JSONObject().put("name", e.getName()).put("template", e.getTemplate()));
            }
            // The built-in flag is not stored. custom() recreates every entry with it set to
            // false.
            prefs.edit().putString(KEY_CUSTOM, arr.toString()).apply();
        } catch (Throwable t) {
            // JSONObject.put declares the checked JSONException. It is rethrown unchanged, without
            // wrapping.
            throw sneakyThrow(t);
        }
    }

    /** Add (or replace by name, ignoring case) a user engine. */
    public void add(@NonNull String name, @NonNull String template) {
        List<SearchEngine> list = new ArrayList<>();
        // A replaced engine is dropped here and re-added at the end, so it moves to the end of the
        // list.
        for (SearchEngine e : custom()) if (e.getName() == null || !e.getName().equalsIgnoreCase(name.trim())) list.add(e);
        list.add(new SearchEngine(name.trim(), template.trim(), false));
        save(list);
    }

    /** Remove a user engine; falls back to the default engine if it was active. */
    public void remove(@NonNull SearchEngine engine) {
        if (engine.getBuiltIn()) return;
        List<SearchEngine> list = new ArrayList<>();
        for (SearchEngine e : custom()) {
            // An entry is dropped only when both name and template match, and every such entry is
            // dropped.
            if (!Objects.equals(e.getName(), engine.getName()) || !Objects.equals(e.getTemplate(), engine.getTemplate())) list.add(e);
        }
        save(list);
        if (Objects.equals(getSelectedTemplate(), engine.getTemplate())) {
            // If the removed engine was selected, the selection falls back to the first built-in's
            // template.
            setSelectedTemplate("https://search.example/search?q=");
        }
    }

    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so nothing is converted at runtime. The RuntimeException
        // return type only lets callers write "throw sneakyThrow(t)"; the method never actually
        // returns.
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {}

        /** Build a final navigation URL for a query using a template.  Auto-encodes
         *  the query.  If the template lacks {@link #PLACEHOLDER}, the encoded query
         *  is appended. */
        public @NonNull String buildUrl(@NonNull String template, @NonNull String query) {
            try {
                String encoded = URLEncoder.encode(query, "UTF-8");
                // replace substitutes every occurrence of the placeholder, not just the first.
                if (template.contains(PLACEHOLDER)) return template.replace(PLACEHOLDER, encoded);
                return template + encoded;
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        public @NonNull List<SearchEngine> getBuiltIns() {
            return BUILT_INS;
        }

        /** A template is usable if it's an http(s) URL and either has the
         *  placeholder or ends in "=" (so the query can be appended). */
        public boolean isValidTemplate(@NonNull String template) {
            // The trim only affects this check. Callers still trim before storing, as add does.
            template = template.trim();
            boolean scheme = template.startsWith("http://") || template.startsWith("https://");
            return scheme && (template.contains(PLACEHOLDER) || template.endsWith("="));
        }
    }
}
