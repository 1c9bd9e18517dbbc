/*
 * Keeps bookmarks and history as JSON arrays under two keys of one private SharedPreferences file,
 * newest first. Each change reads the whole list, edits it in memory and writes it back
 * asynchronously with apply.
 */
package com.prilano.browser.data

import android.content.Context

/**
 * Simple on-device store for bookmarks + history (JSON in SharedPreferences). History can be
 * cleared and bookmarks can be removed.
 */
class BrowserStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("syno_browser", Context.MODE_PRIVATE)

    /**
     * ts is 0 for bookmarks; only history entries receive a timestamp.
     */
    data class Item(val title: String, val url: String, val ts: Long = 0L)

    private fun read(key: String): List<Item> {
        // A missing key, or stored text that fails to parse, reads as an empty list.
        val raw = prefs.getString(key, null) ?: return emptyList()
        return try {
            val out = ArrayList<Item>()
            val a = org.json.JSONArray(raw)
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                out.add(Item(o.optString("title"), o.optString("url"), o.optLong("ts")))
            }
            out
        } catch (_: Throwable) { emptyList() }
    }

    private fun write(key: String, items: List<Item>) {
        val a = org.json.JSONArray()
        for (it in items) a.put(org.json.JSONObject().put("title", it.title).put("url", it.url).put("ts", it.ts))
        prefs.edit().putString(key, a.toString()).apply()
    }

    fun bookmarks(): List<Item> = read(KEY_BOOKMARKS)
    fun history(): List<Item> = read(KEY_HISTORY)

    fun addBookmark(title: String, url: String) {
        // Blank URLs are ignored, and a URL that is already bookmarked is not added twice.
        if (url.isBlank()) return
        val list = bookmarks().toMutableList()
        if (list.any { it.url == url }) return
        // A blank title falls back to the URL, and the new entry goes to the front.
        list.add(0, Item(title.ifBlank { url }, url))
        write(KEY_BOOKMARKS, list)
    }
    fun removeBookmark(url: String) {
        val list = bookmarks().filterNot { it.url == url }
        write(KEY_BOOKMARKS, list)
    }
    fun isBookmarked(url: String): Boolean = bookmarks().any { it.url == url }

    fun addHistory(title: String, url: String, now: Long) {
        // Blank and about: pages are never recorded.
        if (url.isBlank() || url.startsWith("about:")) return
        val list = history().toMutableList()
        // Only an immediate repeat of the newest entry is skipped, so the same URL can still
        // appear further down.
        if (list.firstOrNull()?.url == url) return
        list.add(0, Item(title.ifBlank { url }, url, now))
        // Keeps only the 500 most recent entries.
        write(KEY_HISTORY, list.take(500))
    }
    fun clearHistory() = prefs.edit().remove(KEY_HISTORY).apply()

    companion object {
        private const val KEY_BOOKMARKS = "bookmarks"
        private const val KEY_HISTORY = "history"
    }
}
