/*
 * Turns the window's FLAG_SECURE on and off from JS, which keeps the screen out of screenshots and
 * non-secure displays. Both methods post the flag change to the UI thread and settle the call from
 * there. An outer catch handles failures in posting itself.
 */
package ir.miretec.app

import android.util.Log
import android.view.WindowManager
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "ScreenSecurity")
class ScreenSecurityPlugin : Plugin() {

    @PluginMethod
    fun enableScreenSecurity(call: PluginCall) {
        try {
            // Window flags are changed on the UI thread, and the call resolves only after the flag
            // has been set inside the posted block.
            activity.runOnUiThread {
                try {
                    // Passing FLAG_SECURE as both the value and the mask sets that one bit and
                    // leaves the other window flags untouched.
                    activity.window.setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE
                    )

                    Log.d("ScreenSecurityPlugin", "enableScreenSecurity: Screen security enabled")
                    call.resolve()
                } catch (e: Exception) {
                    Log.e("ScreenSecurityPlugin", "enableScreenSecurity error: ", e)
                    call.reject("Failed to enable screen security", e)
                }
            }
        } catch (e: Exception) {
            Log.e("ScreenSecurityPlugin", "enableScreenSecurity error: ", e)
            call.reject("Failed to enable screen security", e)
        }
    }

    @PluginMethod
    fun disableScreenSecurity(call: PluginCall) {
        try {
            activity.runOnUiThread {
                try {
                    // Clearing a flag that is already clear changes nothing, so disabling twice
                    // still resolves.
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)

                    Log.d("ScreenSecurityPlugin", "disableScreenSecurity: Screen security disabled")
                    call.resolve()
                } catch (e: Exception) {
                    Log.e("ScreenSecurityPlugin", "disableScreenSecurity error: ", e)
                    call.reject("Failed to disable screen security", e)
                }
            }
        } catch (e: Exception) {
            Log.e("ScreenSecurityPlugin", "disableScreenSecurity error: ", e)
            call.reject("Failed to disable screen security", e)
        }
    }
}
