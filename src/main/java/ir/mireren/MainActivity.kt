/*
 * Hosts a single WebView screen that loads App.MAIN_ADDRESS and covers each page load with a
 * loading dialog tagged "loading". Link taps go through shouldOverrideUrlLoading, which finishes
 * the activity, loads the link after a connectivity check, or drops it when offline;
 * onPageFinished then dismisses the dialog. The back key walks WebView history first and, once
 * none is left, needs a second press within 1500 ms (or the snackbar action) to finish. WebView
 * history is saved into and restored from the instance state Bundle.
 */
package ir.mireren

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat

import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {
    // Created once in onCreate with a cancel callback that routes to hideLoading; the isAdded
    // checks before each show keep the same fragment from being shown twice while attached.
    lateinit var loadingDF: DialogLoading
    private lateinit var snack: Snackbar
    // Set by the first back press when there is no history and cleared by a delayed task 1500 ms
    // later; only while it is true does a further press finish the activity.
    private var doubleBackToExitPressedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
     	if (!::loadingDF.isInitialized) {
            loadingDF = DialogLoading.newInstance(object : DialogLoading.Interaction {
                override fun onCancel() {
                    hideLoading()
                }
            })
        }
        
        webview.loadUrl(App.MAIN_ADDRESS)

        if (!loadingDF.isAdded) {
            loadingDF.show(
                supportFragmentManager,
                "loading"
            )
        }

        webview.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
        webview.settings.domStorageEnabled = true
        webview.settings.setSupportZoom(false)
        webview.settings.allowFileAccess = true
        webview.settings.allowContentAccess = true
        webview.settings.javaScriptEnabled = true

        if (savedInstanceState != null)
            webview.restoreState(savedInstanceState)

        webview.webViewClient = WebViewClient()

        webview.settings.loadWithOverviewMode = true
        webview.settings.useWideViewPort = true

        webview.webChromeClient = WebChromeClient()
        webview.webViewClient = object : WebViewClient() {
            // Returning true in every branch means the WebView never navigates on its own: a URL
            // containing App.CLOSE_APP_URL finishes the activity, any other URL is loaded
            // explicitly only when checkInternet reports a connection, and otherwise the tap is
            // dropped while the no-internet dialog appears.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.contains(App.CLOSE_APP_URL)) {
                    this@MainActivity.finish()
                } else {
                	if (checkInternet()) {
                        view.loadUrl(url)
                        if (!loadingDF.isAdded) {
                            loadingDF.show(
                                supportFragmentManager,
                                "loading"
                            )
                        }
                    }
                }
                return true
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (::loadingDF.isInitialized) {
                    // The allowing-state-loss variant lets the dismissal go through even when the
                    // page finishes after the activity state has been saved.
                    loadingDF.dismissAllowingStateLoss()
                }

            }
        }
        
        webview.settings.javaScriptEnabled = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webview.saveState(outState)
        // Restored dialogs would have no callbacks.
        outState.remove("android:support:fragments")
    }

    fun hideLoading() {
        if (::loadingDF.isInitialized) {
            // Dismissing only a visible dialog avoids acting on one that is not currently shown.
            if (loadingDF.isVisible) {
                loadingDF.dismiss()
            }
        }
    }

    override fun onBackPressed() {
        if (!webview.canGoBack()) {
            if (doubleBackToExitPressedOnce) {
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                finish()
                return
            }
            this.doubleBackToExitPressedOnce = true
            showSnack(getString(R.string.exit_title))
            // The reset means the two back presses must fall within the same 1500 ms window.
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 1500)

        } else {
            // Going back loads a page, so the loading dialog is shown again until onPageFinished
            // dismisses it.
            webview.goBack()
            if (!loadingDF.isAdded)
                loadingDF.show(supportFragmentManager, "loading")
        }
    }

    private fun showSnack(msg: String) {
    	// The text is wrapped in a font tag and parsed by HtmlCompat so it renders white, which
    	// also means msg itself is read as HTML.
    	val message = "<font color=\"#FFFFFF\">$msg</font>"
        snack = Snackbar.make(mainLayout, HtmlCompat.fromHtml(message,HtmlCompat.FROM_HTML_MODE_LEGACY), Snackbar.LENGTH_SHORT)
            .setAction(getString(R.string.backExit)) {
                snack.dismiss()
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                finish()
            }.setActionTextColor(Color.WHITE)
        snack.show()
    }

    private fun checkInternet(): Boolean {
        val cm =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null activeNetworkInfo means no active network, and the comparison with true turns
        // that into false.
        val isConnected: Boolean = cm.activeNetworkInfo?.isConnected == true
        if (!isConnected) {
            FragmentNoInternet.newInstance(object : FragmentNoInternet.Interaction {
                override fun onTry() {
                    // Retrying calls this method again, which shows a fresh dialog if the device
                    // is still offline.
                    checkInternet()
                }

                override fun onExit() {
                    this@MainActivity.finish()
                }
            }).show(supportFragmentManager, "noNet")
        }

        return isConnected
    }
}
