/*
 * Drives the browser screen end to end under Robolectric. Each test builds a Browser from
 * TestSupport and acts through the URL bar, the menu, the back button and the GeckoView session
 * delegates. It then checks the tab list in TabManager, the stored data and which views are shown.
 * setUp closes every tab first because TabManager is a singleton that outlives each test's
 * application. Time moves only through idle, which runs due main-thread tasks and can let a second
 * pass so page loads finish.
 */
package com.prilano.browser

import android.app.DownloadManager
import android.app.SearchManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.provider.Settings
import android.view.autofill.AutofillManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.prilano.browser.data.BrowserStore
import com.prilano.browser.data.Prefs
import com.prilano.browser.data.SearchEngines
import com.prilano.browser.ui.TabsActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.WebExtension
import org.mozilla.geckoview.WebResponse
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    /**
     * A getter, read on each use, because Robolectric gives each test a fresh application.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The home page expected when none has been saved; ScreensTest reads the same default back
     * from Prefs.
     */
    private val home = "https://search.example/"

    @Before
    fun setUp() = closeAllTabs()

    @Test
    fun startOpensTheHomePageInOneTab() {
        val b = Browser()
        assertEquals(home, b.urlBar.text.toString())
        assertEquals("1", b.text(R.id.tabCount))
        assertTrue(b.session.isOpen)
        // The video full-screen web extension has to be registered by start-up, under this id.
        assertEquals("videofs@prilano.com", app.videoExtension!!.id)
    }

    @Test
    fun addressBarOpensUrlsHostsSearchesAndHome() {
        val b = Browser()
        // Input that already has a scheme is loaded as typed, with its space left unencoded.
        b.go("http://a.example/x y")
        assertEquals("http://a.example/x y", tabs.current!!.url)
        b.go("  news.example/today ")
        assertEquals("https://news.example/today", tabs.current!!.url)
        SearchEngines(context).setSelectedTemplate("https://duckduckgo.com/?q=")
        // Text that isn't an address goes through the selected engine's template, form-encoded:
        // the space becomes + and & becomes %26.
        b.go("cats & dogs")
        assertEquals("https://duckduckgo.com/?q=cats+%26+dogs", tabs.current!!.url)
        // A single word with no dot is searched even when it names a host such as localhost.
        b.go("localhost")
        assertEquals("https://duckduckgo.com/?q=localhost", tabs.current!!.url)
        // Blank input loads the home page, and every load above reused the one tab.
        b.go("   ")
        assertEquals(home, tabs.current!!.url)
        assertEquals(1, tabs.tabs.size)
    }

    @Test
    fun linksFromOtherAppsOpenOnceInNewTabs() {
        // The VIEW intent's data becomes the first tab's URL.
        val b = Browser(Intent(Intent.ACTION_VIEW, Uri.parse("https://view.example/a")))
        assertEquals("https://view.example/a", b.urlBar.text.toString())
        // Recreating the activity delivers the same intent again; the count staying at 1 shows the
        // link is not opened twice.
        b.controller.recreate()
        idle()
        assertEquals(1, tabs.tabs.size)

        // The query of a web search intent goes through the default engine's template in a new
        // tab.
        b.controller.newIntent(Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "rain today"))
        idle()
        assertEquals("https://search.example/search?q=rain+today", tabs.current!!.url)
        b.controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared.example"))
        idle()
        assertEquals("https://shared.example", tabs.current!!.url)
        // One tab from the VIEW intent plus one from each of the two later intents makes 3.
        assertEquals("3", b.text(R.id.tabCount))
    }

    @Test
    fun tabsOpenFromMenuPageWindowsAndTheTabsScreen() {
        val b = Browser()
        b.menu(1)
        b.menu(2)
        assertEquals("3", b.text(R.id.tabCount))
        assertTrue(tabs.current!!.isPrivate)

        // A page in the private tab opens a window: it becomes a private tab.
        val opened = b.session.navigationDelegate!!.onNewSession(b.session, "https://popup.example/")
        idle()
        assertEquals("4", b.text(R.id.tabCount))
        assertTrue(tabs.current!!.isPrivate)
        var adopted: Any? = null
        // onNewSession returns a GeckoResult; accepting it yields the session given to the page,
        // which has to be the new current tab's session.
        opened.accept({ adopted = it }, null)
        idle()
        assertEquals(tabs.current!!.session, adopted)

        // The page closes its window.
        b.session.contentDelegate!!.onCloseRequest(b.session)
        // Closing the popup's tab takes the count from 4 back to 3.
        assertEquals("3", b.text(R.id.tabCount))

        // The tab counter starts the tabs screen; switchTo then makes the choice that screen would
        // make.
        b.view(R.id.tabCount).performClick()
        assertEquals(TabsActivity::class.java.name, b.activity.nextStarted()!!.component!!.className)
        b.switchTo(0)
        assertEquals(home, b.urlBar.text.toString())

        // The private tab, now in the background, opens a window: it is still a private tab.
        val background = tabs.tabs[2].session
        // The window request comes from a tab that isn't current, yet the new tab is still
        // private, so privacy follows the requesting tab.
        background.navigationDelegate!!.onNewSession(background, "https://popup.example/b")
        idle()
        assertTrue(tabs.current!!.isPrivate)
    }

    @Test
    fun backLeavesFullScreenThenFindThenPageThenTabThenFinishes() {
        val b = Browser()
        b.go("https://a.example/")
        // The page asks for full screen, which hides the toolbar; the first back only leaves full
        // screen.
        b.session.contentDelegate!!.onFullScreen(b.session, true)
        assertFalse(b.shown(R.id.toolbar))
        b.back()
        assertTrue(b.shown(R.id.toolbar))

        // The find bar opened from the menu is closed by the next back before page history is
        // touched.
        b.menu(8)
        assertTrue(b.shown(R.id.findBar))
        b.back()
        assertFalse(b.shown(R.id.findBar))

        // With nothing left open over the page, back goes from a.example to the tab's previous
        // page, home.
        b.back()
        assertEquals(home, tabs.current!!.url)

        // Back follows the history of the tab switched to, not of the tab before.
        b.menu(1)
        b.go("https://b.example/")
        b.switchTo(0)
        // Tab 0 has no earlier page, so back closes it and leaves only the tab at b.example.
        b.back()
        assertEquals(listOf("https://b.example/"), tabs.tabs.map { it.url })
        // That tab does have history, so back takes it from b.example to home.
        b.back()
        assertEquals(listOf(home), tabs.tabs.map { it.url })

        b.menu(1)
        // A fresh tab with no history is closed by back; with one tab left at its first page, the
        // next back finishes the activity.
        b.back()
        assertEquals(1, tabs.tabs.size)
        assertFalse(b.activity.isFinishing)
        b.back()
        assertTrue(b.activity.isFinishing)
    }

    @Test
    fun reloadLoadsThePageAgain() {
        val b = Browser()
        // A second lets the first load finish, so the progress bar shown after the reload comes
        // from the reload.
        idle(1000)
        assertFalse(b.shown(R.id.progress))
        b.menu(3)
        assertTrue(b.shown(R.id.progress))
        idle(1000)
        assertFalse(b.shown(R.id.progress))
    }

    @Test
    fun historyRecordsFinishedLoadsOfNonPrivateTabsAndClearsOnExit() {
        val b = Browser()
        // The title reported for the home page is the title history must store.
        b.session.contentDelegate!!.onTitleChange(b.session, "Home")
        idle(1000)
        // This menu item opens a private tab, as the tabs test shows, so the load of
        // secret.example leaves history holding home alone.
        b.menu(2)
        b.go("https://secret.example/")
        idle(1000)
        val history = BrowserStore(context).history()
        assertEquals(listOf(home), history.map { it.url })
        assertEquals("Home", history[0].title)

        Prefs(context).clearHistoryOnExit = true
        // The test goes through pause, stop, finish and destroy as a real exit would; with the
        // setting on, history is empty afterwards.
        b.controller.pause().stop()
        b.activity.finish()
        b.controller.destroy()
        assertTrue(BrowserStore(context).history().isEmpty())
    }

    @Test
    fun bookmarkMenuItemAddsThenRemovesTheCurrentPage() {
        val b = Browser()
        // The same item toggles: the first press adds the page and shows a toast, the second
        // removes it.
        b.menu(4)
        assertTrue(BrowserStore(context).isBookmarked(home))
        assertEquals("Bookmarked", ShadowToast.getTextOfLatestToast())
        b.menu(4)
        assertFalse(BrowserStore(context).isBookmarked(home))

        // After a tab switch, the bookmark takes the title of the tab switched to.
        b.session.contentDelegate!!.onTitleChange(b.session, "Home")
        b.menu(1)
        b.session.contentDelegate!!.onTitleChange(b.session, "Other")
        // Tab 0 is titled Home and tab 1 Other; after switching back, the one bookmark must carry
        // Home and not the title of the tab that was current before.
        b.switchTo(0)
        b.menu(4)
        assertEquals("Home", BrowserStore(context).bookmarks().single().title)
    }

    @Test
    fun downloadsGoToTheDownloadManager() {
        val b = Browser()
        // Passes the app a response the page won't display itself, as GeckoView does for
        // downloads.
        fun download(uri: String, type: String) =
            b.session.contentDelegate!!.onExternalResponse(b.session, WebResponse(uri, mapOf("content-type" to type)))
        // A URL with no extension takes one from the MIME type, so report is saved as report.pdf.
        download("https://files.example/report", "application/pdf")
        // Parameters such as charset are dropped from the type given to the download manager.
        download("https://files.example/notes.txt", "text/plain; charset=utf-8")
        val dm = shadowOf(context.getSystemService(DownloadManager::class.java))
        val pdf = shadowOf(dm.getRequest(0))
        assertEquals("report.pdf" to "application/pdf", pdf.title.toString() to pdf.mimeType.toString())
        assertEquals("https://files.example/report", pdf.uri.toString())
        assertEquals("text/plain", shadowOf(dm.getRequest(1)).mimeType.toString())
        // The toast names the file of the latest download.
        assertEquals("Downloading notes.txt", ShadowToast.getTextOfLatestToast())

        b.menu(7)
        // This menu item opens the system's downloads list.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, b.activity.nextStarted()!!.action)
    }

    @Test
    fun findSearchesForwardAndBackAndCloses() {
        val b = Browser()
        b.menu(8)
        val input = b.view(R.id.findInput) as EditText
        input.setText("needle")
        // The keyboard's search action starts the search, sent with flags 0.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val finder = b.session.finder
        assertEquals("needle" to 0, finder.searchString to finder.flags)
        // Previous sends the same string with flags 1, and next returns to flags 0.
        b.view(R.id.findPrev).performClick()
        assertEquals(1, finder.flags)
        b.view(R.id.findNext).performClick()
        assertEquals(0, finder.flags)
        // Closing also clears the finder, leaving it with no search string.
        b.view(R.id.findClose).performClick()
        assertFalse(b.shown(R.id.findBar))
        assertNull(finder.searchString)
    }

    @Test
    fun desktopSiteTogglesModesAndReloads() {
        val b = Browser()
        // Waiting for the first load means the progress bar seen after the toggle shows a reload.
        idle(1000)
        // One press switches both the user agent and the viewport to desktop; a second press
        // returns both to mobile.
        b.menu(9)
        val settings = b.session.settings
        assertEquals(GeckoSessionSettings.USER_AGENT_MODE_DESKTOP, settings.userAgentMode)
        assertEquals(GeckoSessionSettings.VIEWPORT_MODE_DESKTOP, settings.viewportMode)
        assertTrue(b.shown(R.id.progress))
        b.menu(9)
        assertEquals(GeckoSessionSettings.USER_AGENT_MODE_MOBILE, settings.userAgentMode)
        assertEquals(GeckoSessionSettings.VIEWPORT_MODE_MOBILE, settings.viewportMode)
    }

    @Test
    fun shareSendsTheCurrentUrl() {
        val b = Browser()
        // The URL goes out as EXTRA_TEXT of a SEND intent wrapped in a chooser.
        b.menu(10)
        val chooser = b.activity.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(home, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun fillPasswordNeedsAServiceAndAFocusedField() {
        val b = Browser()
        // With no autofill service enabled, the item explains this and opens the system screen for
        // picking one; once one is enabled, it asks for a focused field instead.
        b.menu(11)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No autofill service is active"))
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, b.activity.nextStarted()!!.action)

        shadowOf(b.activity.getSystemService(AutofillManager::class.java)).setEnabled(true)
        b.menu(11)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tap the username or password field"))
    }

    @Test
    fun pageFullScreenHidesChromeAndRotationFullscreensFramesWithVideo() {
        val b = Browser()
        val controller = b.session.webExtensionController
        val video = Frame()
        val noVideo = Frame()
        // Two frames connect to the extension's videofs port, and each then reports whether it
        // holds a video.
        for (frame in listOf(video, noVideo)) controller.getMessageDelegate(app.videoExtension!!, "videofs")!!.onConnect(frame)
        video.report(true)
        noVideo.report(false)

        // Turning to landscape posts enter-fullscreen only to the frame that reported a video.
        rotate(b, Configuration.ORIENTATION_LANDSCAPE)
        assertEquals(listOf("enter-fullscreen"), video.posted.map { (it as JSONObject).getString("action") })
        assertTrue(noVideo.posted.isEmpty())
        // The page's own full-screen request hides the toolbar, and turning back to portrait shows
        // it again.
        b.session.contentDelegate!!.onFullScreen(b.session, true)
        assertFalse(b.shown(R.id.toolbar))

        rotate(b, Configuration.ORIENTATION_PORTRAIT)
        assertTrue(b.shown(R.id.toolbar))

        // With the setting off, rotation leaves the page alone.
        Prefs(context).autoFullscreenVideo = false
        // The activity is recreated after the change; landscape then posts nothing new, so the
        // video frame's count stays at 1.
        b.controller.recreate()
        idle()
        rotate(b, Configuration.ORIENTATION_LANDSCAPE)
        assertEquals(1, video.posted.size)
    }

    @Test
    fun crashedOrKilledPageIsReopenedAndReloaded() {
        val b = Browser()
        idle(1000)
        // The session is closed before the crash is reported, so isOpen afterwards shows the app
        // opened it again.
        b.session.close()
        b.session.contentDelegate!!.onCrash(b.session)
        idle()
        assertEquals("The page crashed — reloading", ShadowToast.getTextOfLatestToast())
        assertTrue(b.session.isOpen)
        assertTrue(b.shown(R.id.progress))
        idle(1000)
        // A killed content process gets its own message and is reloaded too.
        b.session.contentDelegate!!.onKill(b.session)
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The page was dropped"))
        assertTrue(b.shown(R.id.progress))
    }

    private fun rotate(b: Browser, orientation: Int) {
        // Copies the current configuration so only the orientation changes, then idles so the
        // activity's reaction runs.
        b.controller.configurationChange(Configuration(b.activity.resources.configuration).apply { this.orientation = orientation })
        idle()
    }

    /** A page frame's content script, connected to the app over the videofs port. */
    private class Frame : WebExtension.Port("videofs") {
        /**
         * Delivers the message to the delegate attached to this port, as the frame's content
         * script would.
         */
        fun report(hasVideo: Boolean) =
            delegate.onPortMessage(JSONObject().put("type", "video-state").put("hasVideo", hasVideo), this)
    }
}
