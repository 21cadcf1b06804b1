/*
 * Answers a page's call with the texts that the platform's speech recogniser heard. start launches
 * the recognition activity through Capacitor, which keeps the call and hands it back to
 * handleSpeechResult along with the activity's result. That callback then rejects or resolves the
 * call. Every path that ends the call, including a device with no recogniser, then releases it
 * from the bridge.
 */
package ir.miretec.app.speech

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Asks Android's speech recogniser to listen to the user and answers with what it recognised.
 */
@CapacitorPlugin(name = "SpeechRecognition")
class SpeechRecognition : Plugin() {

    @PluginMethod
    fun start(call: PluginCall) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // A missing or null language option adds no extra, so the recogniser keeps its own
            // default language.
            call.getString("language")?.let { putExtra(RecognizerIntent.EXTRA_LANGUAGE, it) }
        }
        try {
            // The name must match handleSpeechResult, which receives the recogniser's result.
            startActivityForResult(call, intent, "handleSpeechResult")
        } catch (e: ActivityNotFoundException) {
            call.reject("Speech recognition is not available on this device.")
            call.release(bridge)
        }
    }

    @ActivityCallback
    private fun handleSpeechResult(call: PluginCall?, result: ActivityResult) {
        // Without a kept call there is nothing to answer or release.
        if (call == null) return
        try {
            // Matches come in the recogniser's order, the likeliest first.
            val matches = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // The result code is checked first, so a cancelled activity is rejected even if it
            // returned matches.
            if (result.resultCode != Activity.RESULT_OK) {
                call.reject("Speech recognition was cancelled.")
            } else if (matches.isNullOrEmpty()) {
                call.reject("No speech was recognised.")
            } else {
                call.resolve(JSObject().apply { put("matches", JSArray(matches)) })
            }
        } finally {
            call.release(bridge)
        }
    }
}
