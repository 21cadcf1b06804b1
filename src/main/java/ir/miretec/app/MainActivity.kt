/*
 * Hosts the Capacitor web app, keeps the splash screen up until the first page load and registers
 * the native plugins before the bridge starts. The store plugin class is resolved by name through
 * reflection. AdTrace is told about each resume and pause, so its session tracking follows the
 * activity lifecycle.
 */
package ir.miretec.app

import android.os.Bundle
import android.webkit.WebView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.getcapacitor.BridgeActivity
import com.getcapacitor.WebViewListener
import io.adtrace.sdk.AdTrace
import ir.miretec.app.speech.SpeechRecognition

class MainActivity : BridgeActivity() {
    private var isWebViewLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash stays while isWebViewLoaded is false, and the listener below sets it on the
        // first onPageLoaded.
        installSplashScreen().setKeepOnScreenCondition { !isWebViewLoaded }
        bridgeBuilder.addWebViewListener(object : WebViewListener() {
            override fun onPageLoaded(webView: WebView) {
                isWebViewLoaded = true
            }
        })

        // The store plugin is loaded by name so it can be swapped per store build
        val storePluginClass = (Class.forName("ir.miretec.app.MyketPlugin")
            .getDeclaredConstructor().newInstance() as StorePlugin).javaClass

        // Plugins are registered before super.onCreate because BridgeActivity builds the bridge
        // from bridgeBuilder there.
        registerPlugins(
            listOf(
                storePluginClass,
                AdTracePlugin::class.java,
                ScreenSecurityPlugin::class.java,
                SmsUserConsentPlugin::class.java,
                SpeechRecognition::class.java
            )
        )

        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        AdTrace.onResume()
    }

    override fun onPause() {
        super.onPause()
        AdTrace.onPause()
    }
}
