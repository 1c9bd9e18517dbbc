/*
 * Checks the data rules directly, without the browser screen: search URL templates, stored custom
 * engines, history and bookmark storage, preference migration, and TabManager's selection as tabs
 * close. Stored data lives in SharedPreferences of each test's fresh application. A test can
 * therefore corrupt a value by writing straight into that file and check that reading falls back
 * to an empty list.
 */
package com.prilano.browser.data

import android.content.Context
import com.prilano.browser.closeAllTabs
import com.prilano.browser.tabs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: search templates, stored engines, history, prefs and tab selection. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val companion: SearchEngines.Companion = SearchEngines.Companion

    @Before
    fun setUp() = closeAllTabs()

    @Test
    fun searchTemplatesEncodeTheQueryAndAreValidated() {
        // Each %s is replaced by the form-encoded query, so a b&c becomes a+b%26c in both places.
        assertEquals("https://x.example/?q=a+b%26c&again=a+b%26c", companion.buildUrl("https://x.example/?q=%s&again=%s", "a b&c"))
        // A template without %s gets the query appended; non-ASCII text is encoded as UTF-8 bytes,
        // so é becomes %C3%A9.
        assertEquals("https://x.example/?q=%C3%A9t%C3%A9", companion.buildUrl("https://x.example/?q=", "été"))
        // Templates are trimmed before checking; a scheme other than http or https, or a URL with
        // no place for the query, fails.
        assertTrue(companion.isValidTemplate(" http://x.example/s?q=%s&n=1 "))
        assertTrue(companion.isValidTemplate("https://x.example/?q="))
        assertFalse(companion.isValidTemplate("https://x.example/search"))
        assertFalse(companion.isValidTemplate("ftp://x.example/?q="))
    }

    @Test
    fun customEnginesReplaceByNameAndRemovalFallsBackOnlyWhenSelected() {
        val engines = SearchEngines(context)
        engines.add("Alpha", "https://a.example/?q=")
        engines.add("Beta", "https://b.example/?q=")
        // Names match without regard to case, so ALPHA replaces Alpha and takes its place at the
        // end of the list.
        engines.add("ALPHA", "https://a2.example/?q=")
        assertEquals(listOf("Beta", "ALPHA"), engines.custom().map { it.name })
        assertEquals(companion.getBuiltIns().size + 2, engines.all().size)

        engines.setSelectedTemplate("https://a2.example/?q=")
        // Removing an engine that isn't selected keeps the selection; removing the selected one
        // falls back to the default template.
        engines.remove(engines.custom()[0])
        assertEquals("https://a2.example/?q=", engines.selectedTemplate)
        engines.remove(engines.custom()[0])
        assertEquals("https://search.example/search?q=", engines.selectedTemplate)
        assertEquals("Quickfind", engines.selected()!!.name)

        // Built-ins can't be removed; a custom engine sharing a built-in's template resolves to it.
        engines.remove(companion.getBuiltIns()[1])
        assertEquals(companion.getBuiltIns(), engines.all())
        // The custom engine shares a built-in's template, so selecting that template resolves to
        // the built-in.
        engines.add("Mine", "https://duckduckgo.com/?q=")
        engines.setSelectedTemplate("https://duckduckgo.com/?q=")
        assertTrue(engines.selected()!!.builtIn)
        // A template that matches no engine leaves selected() null.
        engines.setSelectedTemplate("https://gone.example/?q=")
        assertNull(engines.selected())

        // Malformed JSON in the stored list reads as no custom engines instead of throwing.
        context.getSharedPreferences("syno_browser_prefs", Context.MODE_PRIVATE).edit()
            .putString("custom_search_engines", "[{broken").commit()
        assertTrue(engines.custom().isEmpty())
    }

    @Test
    fun historyAndBookmarkRules() {
        val store = BrowserStore(context)
        store.addHistory("", "https://a.example/", 1)
        store.addHistory("A again", "https://a.example/", 2)
        store.addHistory("Blank", " ", 3)
        store.addHistory("Config", "about:config", 4)
        store.addHistory("B", "https://b.example/", 5)
        store.addHistory("A", "https://a.example/", 6)
        // Newest first. The blank URL and the about: page leave no entry, and the visit titled A
        // again, which came right after a visit to the same URL, adds no row of its own. The entry
        // with an empty title reads back with its URL as the title.
        assertEquals(listOf("A", "B", "https://a.example/"), store.history().map { it.title })
        // 510 more entries cut the list to 500 by dropping the oldest; n.example/510, with the
        // highest time, comes first.
        for (i in 1..510) store.addHistory("", "https://n.example/$i", i.toLong())
        assertEquals(500, store.history().size)
        assertEquals("https://n.example/510", store.history()[0].url)

        store.addBookmark("One", "https://one.example/")
        store.addBookmark("One renamed", "https://one.example/")
        store.addBookmark("Nothing", "")
        // A second bookmark for the same URL is ignored and keeps the first title; a bookmark with
        // an empty URL is not stored.
        assertEquals(listOf("One"), store.bookmarks().map { it.title })

        // Bookmarks live in a different preferences file from the engines; garbage there reads as
        // an empty list.
        context.getSharedPreferences("syno_browser", Context.MODE_PRIVATE).edit().putString("bookmarks", "not json").commit()
        assertTrue(store.bookmarks().isEmpty())
    }

    @Test
    fun legacySearchHostIsMigratedOnce() {
        val file = context.getSharedPreferences("syno_browser_prefs", Context.MODE_PRIVATE)
        file.edit().putString("home_url", "https://old-search.example/start").commit()
        // Building Prefs replaces a home page on the old search host with the default home page
        // and writes no search URL.
        val prefs = Prefs(context)
        assertEquals("https://search.example/", prefs.homeUrl)
        assertFalse(file.contains("search_url"))

        prefs.setSearchUrl(" https://old-search.example/?q= ")
        Prefs(context)
        // A search URL set later on the old host survives a second Prefs, so the migration does
        // not repeat; the URL is stored trimmed.
        assertEquals("https://old-search.example/?q=", prefs.searchUrl)
    }

    @Test
    fun closingTabsKeepsTheSelectionOnTheSameTab() {
        val (a, b, c) = listOf("a", "b", "c").map { tabs.newTab("https://$it.example/", false) }
        // c, the last tab opened, is current at index 2; closing index 0 shifts it to index 1 but
        // keeps c selected.
        tabs.close(0)
        assertEquals(c, tabs.current)
        tabs.select(0)
        // An out-of-range index leaves the selection on b.
        tabs.select(5)
        assertEquals(b, tabs.current)
        // Closing the current tab moves the selection to the tab that takes its index, c.
        tabs.close(0)
        assertEquals(c, tabs.current)
        assertFalse(a.session.isOpen || b.session.isOpen)
        // An out-of-range close does nothing; closing the last tab leaves no selection, reported
        // as index -1.
        tabs.close(3)
        tabs.close(0)
        assertNull(tabs.current)
        assertEquals(-1, tabs.currentIndex)
    }
}
