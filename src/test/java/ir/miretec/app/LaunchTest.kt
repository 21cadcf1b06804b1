/*
 * Launches MainActivity as a device does and checks three things. The splash holds drawing until
 * the page first finishes loading. Each plugin answers a simple call once the page is loaded.
 * ScreenSecurity sets and clears the window's FLAG_SECURE. Each test builds its own LaunchedApp,
 * so no state carries over between them.
 */
package ir.miretec.app

import android.speech.RecognizerIntent
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun splashStaysUntilThePageFirstFinishesLoading() {
        val app = LaunchedApp()
        // dispatchOnPreDraw answers whether a listener cancels the draw, as the splash's one does.
        val content = app.activity.requireViewById<View>(android.R.id.content)
        assertTrue(content.viewTreeObserver.dispatchOnPreDraw())
        app.finishLoading()
        assertFalse(content.viewTreeObserver.dispatchOnPreDraw())
    }

    @Test
    fun everyPluginAnswersThePage() {
        val app = LaunchedApp()
        app.finishLoading()
        for ((plugin, method) in listOf(
            "Store" to "connect", "AdTrace" to "getAdid", "ScreenSecurity" to "disableScreenSecurity",
            "SmsUserConsent" to "stop",
        )) {
            // The plugin's name is the assertion message, so a failure names the plugin that
            // rejected.
            assertEquals(plugin, null, app.call(plugin, method).rejection)
        }
        // SpeechRecognition answers once the recogniser it started has listened.
        assertEquals(listOf<String>(), app.post(app.message("SpeechRecognition", "start")))
        // Its start only launches the recogniser activity, so the check is on the intent that was
        // started.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(app.activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun screenSecuritySetsAndClearsFlagSecure() {
        val app = LaunchedApp()
        assertEquals(null, app.call("ScreenSecurity", "enableScreenSecurity").rejection)
        // Masking with FLAG_SECURE isolates that one bit from the window's other flags: set gives
        // the flag's own value, cleared gives 0.
        assertEquals(FLAG_SECURE, app.activity.window.attributes.flags and FLAG_SECURE)
        assertEquals(null, app.call("ScreenSecurity", "disableScreenSecurity").rejection)
        assertEquals(0, app.activity.window.attributes.flags and FLAG_SECURE)
    }
}
