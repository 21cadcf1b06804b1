/*
 * Plays the recogniser's side of SpeechRecognition's start. The test reads the intent that the
 * plugin started, answers it with an activity result and reads the call's outcome by its callback
 * id. It checks that the language option reaches the intent and that matches keep the recogniser's
 * order. It also checks that cancelled, empty and unavailable recognition are all rejected.
 */
package ir.miretec.app

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.speech.RecognizerIntent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeechRecognitionTest {
    private val app = LaunchedApp()

    /** Starts listening, as the page asks, and answers the intent that the recogniser was started with. */
    private fun listen(callbackId: String): Intent {
        app.post(app.message("SpeechRecognition", "start", JSONObject().put("language", "fa-IR"), callbackId))
        return shadowOf(app.activity).nextStartedActivityForResult.intent
    }

    @Test
    fun recognisedTextsResolveInTheRecognisersOrder() {
        val asked = listen("1")
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.action)
        assertEquals("fa-IR", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("salam", "salaam"))
        shadowOf(app.activity).receiveResult(asked, RESULT_OK, heard)
        app.settle()
        assertEquals("""["salam","salaam"]""", app.resultOf("1").getJSONObject("data").getJSONArray("matches").toString())
    }

    @Test
    fun cancelledSilentOrUnavailableRecognitionIsRejected() {
        // Two calls are started before a single settle, and each result reaches its own call
        // because receiveResult matches the intent that call started.
        shadowOf(app.activity).receiveResult(listen("1"), RESULT_CANCELED, null)
        shadowOf(app.activity).receiveResult(listen("2"), RESULT_OK, Intent())
        app.settle()
        assertEquals("Speech recognition was cancelled.", app.resultOf("1").rejection)
        assertEquals("No speech was recognised.", app.resultOf("2").rejection)

        // With activity checking on, no activity resolves the recognition intent, so start catches
        // ActivityNotFoundException and rejects at once.
        shadowOf(app.activity.application).checkActivities(true)
        assertEquals("Speech recognition is not available on this device.",
            app.call("SpeechRecognition", "start").rejection)
    }
}
