/*
 * Abstract Capacitor plugin base declaring five store operations, each exposed to JavaScript as a
 * plugin method that subclasses must implement.
 */
package ir.miretec.app

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod

abstract class StorePlugin : Plugin() {
    @PluginMethod
    abstract fun connect(call: PluginCall)

    @PluginMethod
    abstract fun startPayment(call: PluginCall)

    @PluginMethod
    abstract fun addComment(call: PluginCall)

    @PluginMethod
    abstract fun getPurchaseHistory(call: PluginCall)

    @PluginMethod
    abstract fun consumePurchase(call: PluginCall)
}
