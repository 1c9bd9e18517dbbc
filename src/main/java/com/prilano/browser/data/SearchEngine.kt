/*
 * Value type pairing a search engine's name and template with a built-in flag.
 */
package com.prilano.browser.data

data class SearchEngine(val name: String, val template: String, val builtIn: Boolean)
