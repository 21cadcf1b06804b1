package ir.miretec.app

import android.os.Looper
import com.getcapacitor.MessageHandler
import device.ShadowProviderWebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper

/**
 * Launches MainActivity through its real onCreate, as a device does, and carries the page's bridge
 * messages to the plugins. Shared by the start (StartApp) and the tests.
 */
class LaunchedApp {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val webView get() = Shadow.extract<ShadowProviderWebView>(activity.bridge.webView)

    /** The page's entry to the plugins: the WebView's `androidBridge` interface. */
    val pageBridge get() = webView.getJavascriptInterface("androidBridge") as MessageHandler

    /** Lets the WebView finish loading the page. */
    fun finishLoading() {
        webView.finishLoading()
        settle()
    }

    /** Posts one message as the page's JavaScript does; answers the scripts that came back for it. */
    fun post(message: String): List<String> {
        val before = webView.evaluatedScripts.size
        pageBridge.postMessage(message)
        settle()
        return webView.evaluatedScripts.drop(before).filter { it.startsWith(FROM_NATIVE) }
    }

    /** The page's message that calls [method] of [plugin]. */
    fun message(plugin: String, method: String, options: JSONObject = JSONObject(), callbackId: String = "${++lastCallbackId}") =
        JSONObject().put("type", "message").put("callbackId", callbackId).put("pluginId", plugin)
            .put("methodName", method).put("options", options).toString()

    /** Calls [method] of [plugin] and answers the call's single result, e.g. {"success":true,"data":{}}. */
    fun call(plugin: String, method: String, options: JSONObject = JSONObject()) =
        fromNative(post(message(plugin, method, options)).single())

    /** The latest result of the call [callbackId], e.g. one that an outside event settled. */
    fun resultOf(callbackId: String) = webView.evaluatedScripts.filter { it.startsWith(FROM_NATIVE) }
        .map { fromNative(it) }.last { it.getString("callbackId") == callbackId }

    /** Runs what the plugins' thread and then the main thread have queued, for a call and what follows it. */
    fun settle() = repeat(3) {
        ShadowLooper.getAllLoopers().filter { it.thread.name == "CapacitorPlugins" }.forEach { shadowOf(it).idle() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private var lastCallbackId = 0

    private fun fromNative(script: String) = JSONObject(script.removePrefix(FROM_NATIVE).removeSuffix(")"))
}

private const val FROM_NATIVE = "window.Capacitor.fromNative("

/** The message of a rejected call's result, or null when it was resolved. */
val JSONObject.rejection get() = optJSONObject("error")?.getString("message")
