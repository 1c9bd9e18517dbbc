/*
 * Starts each secondary screen on its own under Robolectric and works it through its views: tabs,
 * bookmarks, history, settings and about. Helpers find views by walking the decor view tree and
 * read list rows through the views the adapter builds. Opening an entry has to start the browser
 * screen with a VIEW intent and finish the list screen. Tabs are closed before each test because
 * TabManager is shared, while stored data starts empty in each fresh application.
 */
package com.prilano.browser.ui

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.prilano.browser.BrowserActivity
import com.prilano.browser.all
import com.prilano.browser.byText
import com.prilano.browser.closeAllTabs
import com.prilano.browser.data.BrowserStore
import com.prilano.browser.data.Prefs
import com.prilano.browser.data.SearchEngines
import com.prilano.browser.idle
import com.prilano.browser.nextStarted
import com.prilano.browser.tabs
import android.app.Activity
import android.app.role.RoleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val store get() = BrowserStore(context)

    @Before
    fun setUp() = closeAllTabs()

    /**
     * setup runs create, start and resume, so the screen's views exist when it returns.
     */
    private fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    private fun Activity.list(): ListView = window.decorView.all().first { it is ListView } as ListView

    /**
     * Builds each row view from the adapter and takes its first TextView, so the text checked is
     * what the row displays.
     */
    private fun ListView.rows(): List<String> =
        (0 until adapter.count).map { adapter.getView(it, null, this).all().filterIsInstance<TextView>().first().text.toString() }

    /**
     * Opening an entry has to pass its URL to the browser screen as a VIEW intent and close this
     * screen.
     */
    private fun Activity.assertOpened(url: String) {
        val open = nextStarted()!!
        assertEquals(BrowserActivity::class.java.name to Intent.ACTION_VIEW, open.component!!.className to open.action)
        assertEquals(url, open.dataString)
        assertTrue(isFinishing)
    }

    @Test
    fun tabsScreenListsSwitchesAndCloses() {
        tabs.newTab("https://one.example/", false)
        tabs.newTab("https://two.example/", true).title = "Two"
        val screen = start(TabsActivity::class.java)
        val list = screen.list()
        // The untitled tab shows its URL; the private tab shows the badge text, Private, before
        // its title.
        assertEquals(listOf("https://one.example/", "Private · Two"), list.rows())

        // Long-press on row 1 closes that tab, and the list is rebuilt at once.
        list.onItemLongClickListener.onItemLongClick(list, null, 1, 1)
        assertEquals(1, tabs.tabs.size)
        assertEquals(listOf("https://one.example/"), list.rows())
        // A tap selects the tab at the row's position and finishes the screen.
        list.performItemClick(null, 0, 0)
        assertEquals(0, tabs.currentIndex)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun bookmarksScreenListsOpensAndRemoves() {
        store.addBookmark("First", "https://first.example/")
        store.addBookmark("", "https://second.example/")
        val screen = start(BookmarksActivity::class.java)
        val list = screen.list()
        // The untitled bookmark shows its URL, and the later bookmark is listed first.
        assertEquals(listOf("https://second.example/", "First"), list.rows())
        // Long-press removes that row's bookmark, which leaves First at position 0 for the tap
        // below.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        assertEquals(listOf("First"), list.rows())
        list.performItemClick(null, 0, 0)
        screen.assertOpened("https://first.example/")
    }

    @Test
    fun historyScreenListsOpensAndClears() {
        store.addHistory("A", "https://a.example/", 1)
        store.addHistory("B", "https://b.example/", 2)
        val screen = start(HistoryActivity::class.java)
        val list = screen.list()
        // Newest first, by the times 2 and 1.
        assertEquals(listOf("B", "A"), list.rows())
        // The button empties both the list on screen and the store.
        screen.byText("Clear history").performClick()
        assertTrue(list.rows().isEmpty() && store.history().isEmpty())

        store.addHistory("C", "https://c.example/", 3)
        // A fresh screen is started, so the entry it opens is read from the store again.
        val again = start(HistoryActivity::class.java)
        again.list().performItemClick(null, 0, 0)
        again.assertOpened("https://c.example/")
    }

    @Test
    fun settingsSaveHomePageAndSwitches() {
        store.addHistory("A", "https://a.example/", 1)
        val screen = start(SettingsActivity::class.java)
        (screen.window.decorView.all().first { it is EditText } as EditText).setText(" https://mine.example/ ")
        (screen.byText("Clear history on exit") as Switch).isChecked = true
        (screen.byText("Rotate for full-screen video") as Switch).isChecked = false
        // Clearing now acts at once, but the typed home page isn't saved before Save: the home URL
        // still reads as the default.
        screen.byText("Clear history now").performClick()
        assertTrue(store.history().isEmpty())
        val prefs = Prefs(context)
        assertEquals("https://search.example/", prefs.homeUrl)

        // Save trims the home page, stores both switches and closes the screen.
        screen.byText("Save").performClick()
        assertEquals("https://mine.example/", prefs.homeUrl)
        assertTrue(prefs.clearHistoryOnExit)
        assertFalse(prefs.autoFullscreenVideo)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun settingsSelectAddAndRemoveSearchEngines() {
        val engines = SearchEngines(context)
        val screen = start(SettingsActivity::class.java)
        // Tapping an engine's name selects its template.
        screen.byText("DuckDuckGo").performClick()
        assertEquals("https://duckduckgo.com/?q=", engines.selectedTemplate)

        // Opens the add dialog, fills the name and then the template in field order, and confirms;
        // idle lets the dialog show and its result run.
        fun add(name: String, template: String) {
            screen.byText("Add search engine").performClick()
            idle()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val fields = dialog.window!!.decorView.all().filterIsInstance<EditText>()
            fields[0].setText(name)
            fields[1].setText(template)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        // A blank name is refused with a toast.
        add(" ", "https://searx.example/?q=")
        assertEquals("Give the engine a name", ShadowToast.getTextOfLatestToast())
        // A template with no scheme fails validation, and nothing is stored.
        add("Searx", "searx.example/?q=")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("URL must start with https://"))
        assertTrue(engines.custom().isEmpty())
        // Name and template are trimmed, and the new engine becomes the selected one.
        add(" Searx ", " https://searx.example/?q=%s&lang=en ")
        assertEquals("https://searx.example/?q=%s&lang=en", engines.selectedTemplate)
        assertEquals("Searx", engines.selected()!!.name)

        // With one custom engine, its Remove button deletes it and the selection falls back to the
        // default template.
        screen.byText("Remove").performClick()
        assertTrue(engines.custom().isEmpty())
        assertEquals("https://search.example/search?q=", engines.selectedTemplate)
        assertEquals("Removed Searx", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsDefaultBrowserAndAutofill() {
        val screen = start(SettingsActivity::class.java)
        // The screen shows a line giving the current autofill status.
        assertTrue(screen.window.decorView.all().any { it is TextView && it.text.startsWith("Autofill: ") })
        screen.byText("Open autofill settings").performClick()
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, screen.nextStarted()!!.action)

        val button = screen.byText("Set SynoBrowser as default browser")
        // Without the browser role available, the button opens the default-apps settings.
        button.performClick()
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, screen.nextStarted()!!.action)
        val roles = shadowOf(screen.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(RoleManager.ROLE_BROWSER)
        // Once the role is available, the button asks the system for it, started for a result with
        // request code 42.
        button.performClick()
        assertEquals(42, shadowOf(screen).nextStartedActivityForResult.requestCode)
        roles.addHeldRole(RoleManager.ROLE_BROWSER)
        // When the role is already held, the button only shows a toast.
        button.performClick()
        assertEquals("Already the default browser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aboutShowsNameAndVersion() {
        val screen = start(AboutActivity::class.java)
        // The last TextView in the tree is the about text; the version is the package's
        // versionName, 1.0 here.
        assertEquals("SynoBrowser\nVersion 1.0", (screen.window.decorView.all().last { it is TextView } as TextView).text.toString())
    }
}
