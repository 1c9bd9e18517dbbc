package com.prilano.browser

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import org.mozilla.geckoview.GeckoSession
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu
import java.time.Duration

val app: SynoBrowserApp.Companion = SynoBrowserApp.Companion
val tabs: TabManager = TabManager.INSTANCE

/** TabManager outlives each test's application: start every test with no tabs. */
fun closeAllTabs() {
    while (tabs.tabs.isNotEmpty()) tabs.close(0)
}

/** Runs the main thread's due tasks, then lets [millis] pass. */
fun idle(millis: Long = 0) {
    shadowOf(Looper.getMainLooper()).idle()
    if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

fun Activity.byText(text: String): TextView =
    window.decorView.all().first { it is TextView && it.text.toString() == text } as TextView

fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

/** The browser screen, started from [intent] (the launcher's when null) as Android starts it. */
class Browser(intent: Intent? = null) {
    val controller: ActivityController<BrowserActivity> =
        Robolectric.buildActivity(BrowserActivity::class.java, intent).setup()
    val activity: BrowserActivity get() = controller.get()
    val urlBar: EditText get() = activity.findViewById(R.id.urlBar)
    val session: GeckoSession get() = tabs.current!!.session

    init {
        idle()
    }

    fun view(id: Int): View = activity.findViewById(id)

    fun text(id: Int): String = (activity.findViewById<TextView>(id)).text.toString()

    fun shown(id: Int): Boolean = view(id).visibility == View.VISIBLE

    /** Opens the menu and picks the item with [itemId]. */
    fun menu(itemId: Int) {
        view(R.id.menuButton).performClick()
        idle() // the popup's animation, which moves the clock on
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
        idle()
    }

    /** Types [text] into the URL bar and presses Go. */
    fun go(text: String) {
        urlBar.setText(text)
        urlBar.onEditorAction(EditorInfo.IME_ACTION_GO)
        idle()
    }

    /** Selects tab [index] from the Tabs screen, then comes back to this screen. */
    fun switchTo(index: Int) {
        controller.pause()
        tabs.select(index)
        controller.resume()
        idle()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }
}
