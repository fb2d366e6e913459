/*
 * Drives MainActivity under Robolectric and checks the web view, loading dialog, no-network dialog
 * and back handling. Each test starts from an activity already through setup, with the main
 * address loaded and the dialog tagged loading showing. Helpers call WebViewClient callbacks or UI
 * actions directly, then idle the main looper so posted work such as fragment transactions runs
 * before the assertions. Network state is switched through the shadow ConnectivityManager.
 */
package ir.mireren

import android.content.DialogInterface.*
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()
    private val webview get() = activity.findViewById<WebView>(R.id.webview)!!
    private val web get() = shadowOf(webview)
    private val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!

    private fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    private fun loadingShows() = dialog("loading")?.dialog?.isShowing == true
    /**
     * The argument is evaluated before the looper is idled, so the action runs first and its
     * result is passed back unchanged.
     */
    private fun <T> idle(result: T) = result.also { shadowOf(getMainLooper()).idle() }
    private fun finishPage() = idle(web.webViewClient.onPageFinished(webview, webview.url))
    private fun tapLink(url: String) = idle(web.webViewClient.shouldOverrideUrlLoading(webview, url))
    private fun back() = idle(activity.onBackPressed())
    private fun click(button: Int) = idle((dialog("noNet")!!.dialog as AlertDialog).getButton(button).performClick())
    /**
     * Clearing the active network info makes the activity treat the device as offline, which the
     * no-network test relies on.
     */
    private fun offline() = shadowOf(connectivity).setActiveNetworkInfo(null)
    private fun text(id: Int) = "${activity.findViewById<TextView>(id)!!.text}"

    @Test
    fun startShowsLoadingUntilMainPageFinishes() {
        assertTrue(loadingShows())
        assertEquals(App.MAIN_ADDRESS, web.lastLoadedUrl)
        assertTrue(webview.settings.javaScriptEnabled && webview.settings.domStorageEnabled)
        finishPage()
        assertFalse(loadingShows())
    }

    @Test
    fun cancellingLoadingLeavesNoDialog() {
        idle(dialog("loading")!!.dialog!!.onBackPressed())
        assertNull(dialog("loading"))
    }

    @Test
    fun onlineLinkLoadsWithLoadingDialog() {
        finishPage()
        tapLink("a")
        assertEquals("a", web.lastLoadedUrl)
        assertTrue(loadingShows())
        // The page finishes only after the activity is paused and stopped, so the loading fragment
        // must still be removed while in the background.
        controller.pause().stop()
        finishPage()
        assertNull(dialog("loading"))
    }

    @Test
    fun offlineLinkShowsNoInternetUntilRetryFindsNetworkOrExit() {
        val online = connectivity.activeNetworkInfo
        offline()
        tapLink("a")
        // Retrying while still offline keeps the dialog up. Only after the network is restored
        // does retry dismiss it and reload the main address.
        click(BUTTON_POSITIVE)
        assertTrue(dialog("noNet")!!.dialog!!.isShowing)
        shadowOf(connectivity).setActiveNetworkInfo(online)
        click(BUTTON_POSITIVE)
        assertNull(dialog("noNet"))
        assertEquals(App.MAIN_ADDRESS, web.lastLoadedUrl)
        offline()
        tapLink("a")
        click(BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closeLinkFinishesInsteadOfLoading() {
        tapLink(App.CLOSE_APP_URL)
        assertTrue(activity.isFinishing)
        // The close link is never loaded, so the last loaded URL stays the start address.
        assertEquals(App.MAIN_ADDRESS, web.lastLoadedUrl)
    }

    @Test
    fun backGoesBackThroughPagesWithLoading() {
        web.pushEntryToHistory("a")
        web.pushEntryToHistory("b")
        finishPage()
        back()
        assertEquals("a", webview.url)
        assertTrue(loadingShows())
    }

    @Test
    fun backTwiceWithin1500msExitsWithFade() {
        back()
        assertEquals(activity.getString(R.string.exit_title), text(R.id.snackbar_text))
        assertEquals(activity.getString(R.string.backExit), text(R.id.snackbar_action))
        // Waiting the full 1500 ms makes the next press count as a fresh first press, so only the
        // third press finishes the activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500))
        back()
        assertFalse(activity.isFinishing)
        back()
        assertTrue(activity.isFinishing)
        assertEquals(R.anim.fadein, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
    }

    @Test
    fun snackbarActionExits() {
        back()
        activity.findViewById<TextView>(R.id.snackbar_action)!!.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreateKeepsPagesAndLeavesNoOldDialog() {
        web.pushEntryToHistory("a")
        web.pushEntryToHistory("b")
        // Recreation must keep the web view history and leave no dialog fragments from the old
        // activity once the page finishes.
        controller.recreate()
        assertEquals("b", webview.url)
        assertTrue(webview.canGoBack())
        finishPage()
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }
}
