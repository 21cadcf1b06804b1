/*
 * Exposes login tracking and advertising-ID lookup to the web layer as a Capacitor plugin. Both
 * login methods go through recordUserEvent, which checks the userId argument, builds an AdTrace
 * event carrying it as a user_id parameter and resolves the JS call. getAdid resolves with
 * whatever ID the AdTrace SDK reports at that moment.
 */
package ir.miretec.app

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import io.adtrace.sdk.AdTrace
import io.adtrace.sdk.AdTraceEvent

@CapacitorPlugin(name = "AdTrace")
class AdTracePlugin : Plugin() {

    @PluginMethod
    fun recordFirstLogin(call: PluginCall) {
        recordUserEvent(
            call = call,
            eventToken = FIRST_LOGIN_EVENT_TOKEN,
        )
    }

    @PluginMethod
    fun recordLogin(call: PluginCall) {
        recordUserEvent(
            call = call,
            eventToken = LOGIN_EVENT_TOKEN,
        )
    }

    private fun recordUserEvent(call: PluginCall, eventToken: String) {
        // A missing userId rejects the call and returns before any event is built, so nothing is
        // tracked and the call is not resolved as well.
        val userId = call.getString("userId") ?: run {
            call.reject("userId is required")
            return
        }

        recordEvent(
            eventToken = eventToken,
            details = mapOf("user_id" to userId),
        )
        // Resolves with no data as soon as the event has been handed to the SDK.
        call.resolve()
    }

    @PluginMethod
    fun getAdid(call: PluginCall) {
        val result = JSObject().apply {
            put("adid", AdTrace.getAdid())
        }

        call.resolve(result)
    }

    private fun recordEvent(eventToken: String, details: Map<String, String>) {
        val event = AdTraceEvent(eventToken).apply {
            // Each map entry becomes one event parameter, so an empty map tracks the event with no
            // parameters.
            details.forEach { (key, value) ->
                addEventParameter(key, value)
            }
        }
        AdTrace.trackEvent(event)
    }
    companion object {
        private const val FIRST_LOGIN_EVENT_TOKEN = "xd4xte"
        private const val LOGIN_EVENT_TOKEN = "nt73yz"
    }
}
