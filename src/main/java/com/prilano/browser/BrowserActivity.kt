/*
 * Hosts one GeckoView and keeps it bound to whichever tab TabManager reports as current, so that
 * tabs change by swapping sessions rather than views. attachCurrent is the hub that everything
 * funnels into, including intents, resume, back presses, menu actions, closed or crashed sessions
 * and popups. It rebinds the view, wires Gecko delegates, recovers lost sessions and copies the
 * tab's url, title and back state into fields. Delegate callbacks fire for every wired session but
 * touch the UI only for the current one. A web extension's ports report which frames hold video,
 * and rotation uses that to enter or leave fullscreen. Menu, find bar and url bar listeners reach
 * the private members through the companion's static handlers.
 */
package com.prilano.browser

import android.app.DownloadManager
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.autofill.AutofillManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.prilano.browser.data.BrowserStore
import com.prilano.browser.data.Prefs
import com.prilano.browser.data.SearchEngines
import com.prilano.browser.databinding.ActivityBrowserBinding
import com.prilano.browser.ui.AboutActivity
import com.prilano.browser.ui.BookmarksActivity
import com.prilano.browser.ui.HistoryActivity
import com.prilano.browser.ui.SettingsActivity
import com.prilano.browser.ui.TabsActivity
import org.json.JSONObject
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.WebExtension
import org.mozilla.geckoview.WebResponse
import java.util.regex.Pattern

// The Java classes' Companion instances. Written as SynoBrowserApp.Companion.x, Kotlin would read
// Companion as the nested class, not the field.
private val synoBrowserApp: SynoBrowserApp.Companion = SynoBrowserApp.Companion
private val searchEngines: SearchEngines.Companion = SearchEngines.Companion

/**
 * Caches the current tab's url, title and back state in fields, so menu, share, history and back
 * handling read those fields instead of querying the session.
 */
class BrowserActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBrowserBinding
    private lateinit var prefs: Prefs
    private lateinit var store: BrowserStore

    /**
     * Session currently set on the GeckoView. attachCurrent compares it by identity to decide
     * whether to rebind, and video commands target only frames of this session.
     */
    private var boundSession: GeckoSession? = null
    /**
     * currentUrl, currentTitle and canGoBack change only in callbacks from the current session and
     * in attachCurrent. Bookmarks, share and history read them.
     */
    private var currentUrl: String = ""
    private var currentTitle: String = ""
    private var canGoBack: Boolean = false
    /**
     * Mirrors the last onFullScreen from the current session. attachCurrent clears it without
     * telling Gecko when a different session gets bound.
     */
    private var isFullScreen: Boolean = false

    /** True only while we fullscreened the page ourselves from a rotation (auto mode). */
    private var autoEnteredFullScreen: Boolean = false

    /** A frame that holds a port to the video extension. */
    class VideoFrame(val session: GeckoSession, val port: WebExtension.Port) {
        /**
         * Stays false until the frame sends a "video-state" message. Each later message overwrites
         * it.
         */
        var hasVideo = false
    }

    /**
     * Holds one entry per open extension port. An entry is added on connect, removed on
     * disconnect, and purged by attachCurrent once its session belongs to no tab.
     */
    internal val videoFrames = mutableListOf<VideoFrame>()

    /**
     * prefs and store are created before handleIntent because it reads homeUrl and calls
     * attachCurrent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBrowserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = Prefs(this)
        store = BrowserStore(this)

        handleIntent(intent)

        setupUrlBar()
        setupFindBar()

        binding.menuButton.setOnClickListener(BrowserClickListener(this, 3))
        binding.tabCount.setOnClickListener(BrowserClickListener(this, 4))

        // Back is handled in this order: leave fullscreen, close find, go back in history, close
        // the tab when more than one exists, otherwise finish. For example, with two tabs and no
        // history, back closes the current tab and attaches whichever tab TabManager makes current
        // next.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    isFullScreen -> TabManager.INSTANCE.current?.session?.exitFullScreen()
                    binding.findBar.visibility == View.VISIBLE -> closeFind()
                    canGoBack -> TabManager.INSTANCE.current?.session?.goBack()
                    TabManager.INSTANCE.tabs.size > 1 -> {
                        TabManager.INSTANCE.close(TabManager.INSTANCE.currentIndex)
                        attachCurrent()
                    }
                    else -> finish()
                }
            }
        })
    }

    /**
     * Reattaches on every resume, so a current-tab change made through TabManager while paused
     * shows up. Repeating it for an unchanged tab only refreshes the fields.
     */
    override fun onResume() {
        super.onResume()
        attachCurrent()
    }

    /**
     * setIntent keeps getIntent on the latest intent. The consumed flag then stops a later
     * recreation from reopening its URL.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forward the configuration change to the Gecko runtime.
        runCatching { synoBrowserApp.runtime.configurationChanged(newConfig) }

        // Auto-fullscreen video on rotation. Enter only when the page actually
        // has media; exit on rotating back only if we entered it ourselves.
        if (!prefs.autoFullscreenVideo) return
        // Example: rotating to landscape while a frame of the bound session has reported video
        // sets autoEnteredFullScreen and sends enter-fullscreen only to video frames. Rotating
        // back exits only if that flag is still set, so a page that went fullscreen by itself
        // stays fullscreen.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!isFullScreen && currentPageHasVideo()) {
                autoEnteredFullScreen = true
                postToVideoFrames("enter-fullscreen", requireMedia = true)
            }
        } else if (isFullScreen && autoEnteredFullScreen) {
            TabManager.INSTANCE.current?.session?.exitFullScreen()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing separates a real exit from a destroy caused by recreation, so history is
        // cleared only on a real exit.
        if (isFinishing && prefs.clearHistoryOnExit) store.clearHistory()
    }

    /**
     * Recreation hands the same intent back to onCreate. A VIEW intent opened once therefore
     * carries the consumed extra afterwards, and only ensureInitialTab runs.
     */
    private fun handleIntent(intent: Intent?) {
        val url = intent
            ?.takeIf { !it.getBooleanExtra(EXTRA_URL_CONSUMED, false) }
            ?.let { urlFromIntent(it) }
        if (url != null) {
            // Mark the intent so its URL is not opened twice.
            intent?.putExtra(EXTRA_URL_CONSUMED, true)
            TabManager.INSTANCE.newTab(url, false)
        } else {
            // No usable URL, so the existing tabs are kept, with homeUrl passed for when a first
            // tab is needed.
            TabManager.INSTANCE.ensureInitialTab(prefs.homeUrl)
        }
        attachCurrent()
    }

    /**
     * Also runs when no tab exists: it creates a home tab first, so the rest always has a tab.
     */
    internal fun attachCurrent() {
        val tab = TabManager.INSTANCE.current ?: TabManager.INSTANCE.newTab(prefs.homeUrl, false)
        val needsRecovery = tab.needsRecovery
        // The flag is cleared before recovery, so a recovery that fails does not repeat on every
        // attach. Reopen errors are swallowed.
        if (needsRecovery) {
            tab.needsRecovery = false
            runCatching {
                if (!tab.session.isOpen) tab.session.open(synoBrowserApp.runtime)
            }
        }
        // Fullscreen belonged to the previous session, so the chrome is restored before a
        // different session is shown.
        if (boundSession !== tab.session) {
            if (isFullScreen) {
                isFullScreen = false
                autoEnteredFullScreen = false
                applyFullScreenChrome(false)
            }
            // If setSession fails, the view's session is released and the call retried once. A
            // second failure propagates.
            try {
                binding.geckoView.setSession(tab.session)
            } catch (e: Exception) {
                // If binding fails, release the view's session and retry.
                runCatching { binding.geckoView.releaseSession() }
                binding.geckoView.setSession(tab.session)
            }
            boundSession = tab.session
            binding.geckoView.setAutofillEnabled(true)
            // Delegates are wired only on a session change. Sessions from onNewSession were wired
            // already, and wiring again just replaces the delegates.
            wireDelegates(tab.session)
        } else if (needsRecovery) {
            // Rebind the recovered session to the view.
            runCatching { binding.geckoView.releaseSession() }
            binding.geckoView.setSession(tab.session)
        }
        if (needsRecovery) {
            // Recovery reloads the tab's last known URL, or homeUrl when that is blank.
            val url = tab.url.ifBlank { prefs.homeUrl }
            tab.session.load(GeckoSession.Loader().uri(url))
        }
        // Called on every attach. The delegate check inside makes repeats no-ops.
        registerVideoMessaging(tab.session)
        // Drop frames whose session no longer belongs to any tab.
        videoFrames.removeAll { frame -> TabManager.INSTANCE.tabs.none { it.session === frame.session } }

        // The fields and url bar now reflect the attached tab, and the counter shows the current
        // number of tabs.
        currentUrl = tab.url
        currentTitle = tab.title
        canGoBack = tab.canGoBack
        binding.urlBar.setText(tab.url)
        binding.tabCount.text = TabManager.INSTANCE.tabs.size.toString()
    }

    /**
     * Delegates stay on sessions of background tabs too, so each callback updates that tab's
     * record but touches the UI only when isCurrent holds.
     */
    private fun wireDelegates(session: GeckoSession) {
        session.progressDelegate = object : GeckoSession.ProgressDelegate {
            override fun onPageStart(s: GeckoSession, url: String) {
                tabFor(s)?.url = url
                // A new page load may come with a fresh extension context, so registration is
                // retried here. The duplicate check keeps it idempotent.
                registerVideoMessaging(s)
                if (isCurrent(s)) {
                    currentUrl = url
                    binding.progress.visibility = View.VISIBLE
                    // Starts at 5 so the bar is visibly nonzero before the first progress report.
                    binding.progress.progress = 5
                    // The bar is not overwritten while the user is typing in it.
                    if (!binding.urlBar.hasFocus()) binding.urlBar.setText(url)
                }
            }
            override fun onPageStop(s: GeckoSession, success: Boolean) {
                if (isCurrent(s)) {
                    binding.progress.visibility = View.GONE
                    val tab = TabManager.INSTANCE.current
                    // History is saved only for successful loads of non-private tabs. A missing
                    // current tab counts as non-private. The entry uses the cached title and url.
                    if (success && (tab == null || !tab.isPrivate)) {
                        store.addHistory(currentTitle, currentUrl, System.currentTimeMillis())
                    }
                }
            }
            override fun onProgressChange(s: GeckoSession, progress: Int) {
                if (isCurrent(s)) binding.progress.progress = progress
            }
        }

        session.contentDelegate = object : GeckoSession.ContentDelegate {
            override fun onTitleChange(s: GeckoSession, title: String?) {
                tabFor(s)?.title = title.orEmpty()
                if (isCurrent(s)) currentTitle = title.orEmpty()
            }
            override fun onCloseRequest(s: GeckoSession) {
                // Finds the tab by session identity. An unknown session gives -1 and is ignored.
                val idx = TabManager.INSTANCE.tabs.indexOfFirst { it.session === s }
                if (idx >= 0) {
                    TabManager.INSTANCE.close(idx)
                    attachCurrent()
                }
            }
            // Only the current session may change fullscreen. Leaving fullscreen clears
            // autoEnteredFullScreen, so a later rotation to portrait does not exit again.
            override fun onFullScreen(s: GeckoSession, fullScreen: Boolean) {
                if (!isCurrent(s)) return
                isFullScreen = fullScreen
                if (!fullScreen) autoEnteredFullScreen = false
                applyFullScreenChrome(fullScreen)
            }
            // Crash and kill share one path and differ only in the toast text.
            override fun onCrash(s: GeckoSession) = handleSessionLoss(s, "The page crashed — reloading")
            override fun onKill(s: GeckoSession) = handleSessionLoss(s, "The page was dropped to free memory — reloading")
            override fun onExternalResponse(s: GeckoSession, response: WebResponse) {
                // Responses Gecko will not display are handed to the download manager.
                enqueueDownload(response)
            }
        }

        session.navigationDelegate = object : GeckoSession.NavigationDelegate {
            override fun onCanGoBack(s: GeckoSession, value: Boolean) {
                tabFor(s)?.canGoBack = value
                if (isCurrent(s)) canGoBack = value
            }
            override fun onNewSession(s: GeckoSession, uri: String): GeckoResult<GeckoSession> {
                // The popup session inherits private mode from its opener, and counts as
                // non-private when the opener has no tab.
                val privateMode = tabFor(s)?.isPrivate == true
                val newSession = GeckoSession(
                    GeckoSessionSettings.Builder().usePrivateMode(privateMode).build()
                )
                // The session is adopted into TabManager and wired before it is returned, so its
                // first callbacks already reach this activity.
                TabManager.INSTANCE.adopt(newSession, uri, privateMode)
                wireDelegates(newSession)
                // Attach on the next loop pass, after the new session is handed back.
                binding.root.post { attachCurrent() }
                return GeckoResult.fromValue(newSession)
            }
        }
    }

    private fun tabFor(session: GeckoSession): TabManager.Tab? =
        TabManager.INSTANCE.tabs.firstOrNull { it.session === session }

    private fun isCurrent(session: GeckoSession): Boolean = TabManager.INSTANCE.current?.session === session

    /**
     * The page's content process crashed or was killed. Marks the tab for
     * recovery; the current tab is recovered right away, others on their
     * next attach.
     */
    private fun handleSessionLoss(session: GeckoSession, message: String) {
        // Sessions with no tab are ignored. A non-current tab is only flagged and recovers on its
        // next attach.
        val tab = tabFor(session) ?: return
        tab.needsRecovery = true
        if (isCurrent(session)) {
            toast(message)
            attachCurrent()
        }
    }

    // Sends a command to the video extension frames of the bound session.
    private fun postToVideoFrames(action: String, requireMedia: Boolean) {
        // Nothing is sent while no session is bound. The message has the shape {"action": action}.
        val session = boundSession ?: return
        val msg = JSONObject().put("action", action)
        // Collect the target frames first, then post to each.
        val targets = videoFrames.filter { it.session === session && (!requireMedia || it.hasVideo) }
        for (frame in targets) {
            // Failures are caught per frame, so one dead port does not stop the others.
            runCatching { frame.port.postMessage(msg) }
        }
    }

    /**
     * Register a message delegate for the video extension on the session and
     * track each connecting frame's port and reported video state.
     */
    private fun registerVideoMessaging(session: GeckoSession) {
        // Without the extension, no frames are tracked and currentPageHasVideo stays false.
        val ext = synoBrowserApp.videoExtension ?: return
        val ctl = session.webExtensionController
        // Avoid stacking duplicate delegates on every onPageStart for the same page.
        if (ctl.getMessageDelegate(ext, SynoBrowserApp.VIDEO_NATIVE_APP) != null) return
        ctl.setMessageDelegate(ext, object : WebExtension.MessageDelegate {
            override fun onConnect(port: WebExtension.Port) {
                // Each port gets its own VideoFrame tied to the session it connected from. The
                // frame object is the key that onDisconnect removes.
                val frame = VideoFrame(session, port)
                videoFrames.add(frame)
                port.setDelegate(object : WebExtension.PortDelegate {
                    override fun onPortMessage(message: Any, port: WebExtension.Port) {
                        // Messages that are not JSON objects, and unknown types, are ignored.
                        val json = message as? JSONObject ?: return
                        when (json.optString("type")) {
                            "video-state" -> frame.hasVideo = json.optBoolean("hasVideo", false)
                        }
                    }
                    override fun onDisconnect(port: WebExtension.Port) {
                        videoFrames.remove(frame)
                    }
                })
            }
        }, SynoBrowserApp.VIDEO_NATIVE_APP)
    }

    /**
     * True only when some frame of the bound session has reported video.
     */
    private fun currentPageHasVideo(): Boolean {
        val session = boundSession ?: return false
        return videoFrames.any { it.session === session && it.hasVideo }
    }

    private fun setupUrlBar() {
        binding.urlBar.setOnEditorActionListener(BrowserEditorActionListener(this, 1))
    }

    private fun setupFindBar() {
        binding.findInput.setOnEditorActionListener(BrowserEditorActionListener(this, 0))
        binding.findNext.setOnClickListener(BrowserClickListener(this, 1))
        binding.findPrev.setOnClickListener(BrowserClickListener(this, 0))
        binding.findClose.setOnClickListener(BrowserClickListener(this, 2))
    }

    private fun doFind(forward: Boolean) {
        // Reads the query at call time. An empty query is passed through unchanged.
        val query = binding.findInput.text.toString()
        TabManager.INSTANCE.current?.session?.finder?.find(query, if (forward) 0 else 1)
    }

    /**
     * The keyboard is shown explicitly, because requestFocus alone does not open it.
     */
    private fun openFind() {
        binding.findBar.visibility = View.VISIBLE
        binding.findInput.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.findInput, 0)
    }

    private fun closeFind() {
        // Clears the finder's matches before hiding the bar, then hides the keyboard.
        TabManager.INSTANCE.current?.session?.finder?.clear()
        binding.findBar.visibility = View.GONE
        hideKeyboard()
    }

    // --- Fullscreen / immersive ---

    /**
     * Sync the chrome (toolbar, system bars, keep-screen-on, notch cutout) to
     * the desired fullscreen state.
     */
    private fun applyFullScreenChrome(fullScreen: Boolean) {
        binding.toolbar.visibility = if (fullScreen) View.GONE else View.VISIBLE
        // The find bar sits in the chrome that is being hidden, so it is closed first.
        if (fullScreen && binding.findBar.visibility == View.VISIBLE) closeFind()

        val controller = WindowCompat.getInsetsController(window, binding.root)
        if (fullScreen) {
            // In fullscreen the system bars come back briefly on a swipe instead of leaving
            // fullscreen.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // The screen is kept on only while fullscreen. Exiting clears the flag.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // WindowCompat has no API for display-cutout coverage, so reach for the
        // framework attribute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Changes to the attributes object take effect only once it is assigned back to the
            // window, hence the also-and-reassign.
            window.attributes = window.attributes.also {
                it.layoutInDisplayCutoutMode = if (fullScreen)
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                else
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }
        }
    }

    // --- Menu ---

    private fun showMenu() {
        // url and bookmarked are captured when the menu opens. The click handler acts on those
        // captured values, not on whatever page is loaded at click time.
        val url = currentUrl
        val bookmarked = store.isBookmarked(url)
        val popup = PopupMenu(this, binding.menuButton)
        val m = popup.menu
        // Item ids 1 to 13 match the branches of the click handler below, and the third argument
        // sets display order.
        m.add(0, 1, 0, getString(R.string.new_tab))
        m.add(0, 2, 1, getString(R.string.new_private_tab))
        m.add(0, 3, 2, getString(R.string.reload))
        m.add(0, 4, 3, if (bookmarked) "Remove bookmark" else getString(R.string.add_bookmark))
        m.add(0, 5, 4, getString(R.string.bookmarks))
        m.add(0, 6, 5, getString(R.string.history))
        m.add(0, 7, 6, getString(R.string.downloads))
        m.add(0, 8, 7, getString(R.string.find_in_page))
        m.add(0, 9, 8, getString(R.string.desktop_site))
        m.add(0, 10, 9, getString(R.string.share))
        m.add(0, 11, 10, getString(R.string.fill_with_bitwarden))
        m.add(0, 12, 11, getString(R.string.settings))
        m.add(0, 13, 12, getString(R.string.about))
        // Returns true for every item, so each click counts as handled.
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> {
                    // A new tab becomes visible only through the attachCurrent call that follows.
                    TabManager.INSTANCE.newTab(prefs.homeUrl, false); attachCurrent()
                }
                2 -> {
                    TabManager.INSTANCE.newTab(prefs.homeUrl, true); attachCurrent()
                }
                3 -> TabManager.INSTANCE.current?.session?.reload()
                4 -> {
                    if (bookmarked) store.removeBookmark(url) else store.addBookmark(currentTitle, url)
                    toast(if (bookmarked) "Removed" else "Bookmarked")
                }
                5 -> startActivity(Intent(this, BookmarksActivity::class.java))
                6 -> startActivity(Intent(this, HistoryActivity::class.java))
                7 -> startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
                8 -> openFind()
                9 -> toggleDesktop()
                10 -> shareCurrent()
                11 -> requestAutofill()
                12 -> startActivity(Intent(this, SettingsActivity::class.java))
                13 -> startActivity(Intent(this, AboutActivity::class.java))
            }
            true
        }
        popup.show()
    }

    private fun toggleDesktop() {
        val session = TabManager.INSTANCE.current?.session ?: return
        val settings = session.settings
        // The user-agent and viewport modes are flipped together, and the reload applies them to
        // the page.
        val desktop = settings.userAgentMode == GeckoSessionSettings.USER_AGENT_MODE_DESKTOP
        settings.userAgentMode =
            if (desktop) GeckoSessionSettings.USER_AGENT_MODE_MOBILE
            else GeckoSessionSettings.USER_AGENT_MODE_DESKTOP
        settings.viewportMode =
            if (desktop) GeckoSessionSettings.VIEWPORT_MODE_MOBILE
            else GeckoSessionSettings.VIEWPORT_MODE_DESKTOP
        session.reload()
    }

    private fun shareCurrent() {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // Shares only the URL, read from the cached currentUrl.
            putExtra(Intent.EXTRA_TEXT, currentUrl)
        }
        startActivity(Intent.createChooser(send, getString(R.string.share)))
    }

    // --- Autofill ---

    /**
     * Ask the active autofill service to fill the focused field of the
     * current page.
     */
    private fun requestAutofill() {
        val am = getSystemService(AutofillManager::class.java)
        // With no active autofill service, the user is sent to the system picker instead.
        if (am == null || !am.isEnabled) {
            toast("No autofill service is active — enable Bitwarden in Android settings")
            openAutofillSettings()
            return
        }
        val af = TabManager.INSTANCE.current?.session?.autofillSession
        val node = af?.focused
        val id = af?.focusedData?.id
        // A missing node or an id of -1 both mean no field is focused.
        if (node == null || id == null || id == -1) {
            toast("Tap the username or password field first, then choose Fill password")
            return
        }
        runCatching {
            // Asks the framework to fill the GeckoView's virtual node with the focused id,
            // anchored at its screen rectangle. Failures become a toast.
            am.requestAutofill(binding.geckoView, id, node.screenRect)
        }.onFailure { toast("Autofill request failed: ${it.message}") }
    }

    private fun openAutofillSettings() {
        // Opens the autofill service picker for this package. If that activity cannot start,
        // general settings open instead.
        val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE)
            .setData(Uri.parse("package:$packageName"))
        runCatching { startActivity(intent) }
            .onFailure { runCatching { startActivity(Intent(Settings.ACTION_SETTINGS)) } }
    }

    // --- Downloads ---

    private fun enqueueDownload(response: WebResponse) {
        // Toasts go through runOnUiThread, so they appear on the main thread whatever thread calls
        // this. Any failure while building or enqueueing becomes a "Download failed" toast.
        val url = response.uri
        try {
            val disposition = response.headers["Content-Disposition"]
            val contentType = response.headers["Content-Type"]
            // Derives the file name from the URL and headers. The same name is used for both the
            // title and the file in public Downloads.
            val fileName = URLUtil.guessFileName(url, disposition, contentType)

            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            // Parameters are dropped from the type, for example "text/html; charset=utf-8" becomes
            // "text/html".
            if (!contentType.isNullOrBlank()) request.setMimeType(contentType.substringBefore(';'))

            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            runOnUiThread { toast("Downloading $fileName") }
        } catch (e: Exception) {
            runOnUiThread { toast("Download failed: ${e.message}") }
        }
    }

    // --- Helpers ---

    /** Pull a URL out of any of our supported inbound actions, or null. */
    private fun urlFromIntent(intent: Intent?): String? {
        // Only three actions are recognised, and any other gives null, so handleIntent falls back
        // to the initial tab.
        intent ?: return null
        return when (intent.action) {
            // A search phrase becomes a search, a host or URL is opened directly.
            Intent.ACTION_WEB_SEARCH ->
                (intent.getStringExtra(SearchManager.QUERY)
                    ?: intent.getStringExtra(Intent.EXTRA_TEXT))
                    ?.let { toUrlOrSearch(it) }
            Intent.ACTION_SEND ->
                intent.getStringExtra(Intent.EXTRA_TEXT)?.let { toUrlOrSearch(it) }
            // VIEW data is returned as is, without the search conversion the other two actions go
            // through.
            Intent.ACTION_VIEW -> intent.dataString
            else -> null
        }
    }

    /** Turns omnibox input into a URL: full URLs pass through, host-like text gets https, the rest is searched. */
    private fun toUrlOrSearch(input: String): String {
        val text = input.trim()
        if (text.isEmpty()) return prefs.homeUrl
        // A scheme is a letter, then letters, digits, '+', '.' or '-', followed by "://".
        // "about:blank" has no "//", so it is searched, because it also has no dot.
        if (Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*://").matcher(text).find()) return text
        if (' ' in text || '.' !in text || text.endsWith(".") || text.startsWith(".")) {
            return searchEngines.buildUrl(prefs.searchUrl, text)
        }
        return "https://$text"
    }

    private fun loadUrl(url: String) {
        // Loads into the current tab's session. Nothing happens when there is no current tab.
        TabManager.INSTANCE.current?.session?.load(GeckoSession.Loader().uri(url))
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.root.windowToken, 0)
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    companion object {
        // Extra key written into handled intents to mark their URL as opened.
        private const val EXTRA_URL_CONSUMED = "com.prilano.browser.URL_CONSUMED"

        // Handlers of the views' listeners, called by BrowserClickListener and
        // BrowserEditorActionListener.
        @JvmStatic
        fun onMenuButtonClick(activity: BrowserActivity, view: View) {
            activity.showMenu()
        }

        @JvmStatic
        fun onTabsButtonClick(activity: BrowserActivity, view: View) {
            activity.startActivity(Intent(activity, TabsActivity::class.java))
        }

        // Only the Go action is handled. Returning false leaves other actions to default handling.
        @JvmStatic
        fun onUrlEditorAction(activity: BrowserActivity, view: TextView, actionId: Int, event: KeyEvent?): Boolean =
            if (actionId == EditorInfo.IME_ACTION_GO) {
                activity.loadUrl(activity.toUrlOrSearch(activity.binding.urlBar.text.toString()))
                activity.hideKeyboard()
                // Clearing focus lets later onPageStart calls write the loaded URL into the bar,
                // which they skip while it has focus.
                activity.binding.urlBar.clearFocus()
                true
            } else false

        @JvmStatic
        fun onFindCloseClick(activity: BrowserActivity, view: View) {
            activity.closeFind()
        }

        @JvmStatic
        fun onFindNextClick(activity: BrowserActivity, view: View) {
            activity.doFind(forward = true)
        }

        @JvmStatic
        fun onFindPrevClick(activity: BrowserActivity, view: View) {
            activity.doFind(forward = false)
        }

        // The keyboard's search key acts like find-next.
        @JvmStatic
        fun onFindEditorAction(activity: BrowserActivity, view: TextView, actionId: Int, event: KeyEvent?): Boolean =
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                activity.doFind(forward = true)
                true
            } else false
    }
}
