/*
 * Stand-in for the device's WebView provider, which Robolectric lacks, so that Capacitor's Bridge runs
 * there: a WebView that reports an installed provider, finishes loading a page when told to and keeps
 * the scripts the app has it run (no page is fetched and no script runs), and a ServiceWorkerController
 * that does nothing.
 */
package device

import android.content.pm.PackageInfo
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowProviderWebView : ShadowWebView() {
    @RealObject
    private lateinit var webView: WebView
    private var progress = 0

    // Capacitor checks the provider's version before it loads the page.
    init {
        setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "135.0.7049.0"
        })
    }

    @Implementation
    protected fun getProgress() = progress

    /** The scripts that the app had the page run, in order. */
    val evaluatedScripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        evaluatedScripts += script
    }

    /** Finishes loading the last URL: progress reaches 100, then the WebViewClient hears of it. */
    fun finishLoading() {
        progress = 100
        webViewClient.onPageFinished(webView, lastLoadedUrl)
    }
}

@Implements(ServiceWorkerController::class)
class ShadowNoServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        protected fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException("no WebView provider")

            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}
