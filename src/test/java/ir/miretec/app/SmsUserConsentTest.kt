/*
 * Drives the SmsUserConsent plugin through a whole consent flow as the device would. The page
 * sends its start call, then the SMS_RETRIEVED_ACTION broadcast arrives with a status and the
 * consent intent, then the user answers that intent as an activity result. Because start answers
 * only when the flow ends, results are read afterwards by callback id through resultOf. The tests
 * cover a resolved SMS, rejections carrying their codes, and the rule that only one flow runs
 * until it is stopped.
 */
package ir.miretec.app

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsUserConsentTest {
    private val app = LaunchedApp()
    private val consentIntent = Intent("com.google.android.gms.auth.api.phone.USER_CONSENT")

    /** Starts the flow as the page does; an empty list means it was accepted and waits. */
    private fun start(callbackId: String) = app.post(app.message("SmsUserConsent", "start", callbackId = callbackId))

    /** Play services' broadcast, sent as it sends it: the listener's status and, on success, the consent prompt. */
    private fun smsRetrieved(status: Int) {
        shadowOf(app.activity.application).grantPermissions(SmsRetriever.SEND_PERMISSION)
        app.activity.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
            .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consentIntent))
        app.settle()
    }

    /** The user answers the consent prompt; allowing hands over the SMS. */
    private fun userAnswers(resultCode: Int, sms: String? = null) {
        // receiveResult matches the result to the activity started for consentIntent, so the
        // plugin must have launched that same intent.
        shadowOf(app.activity).receiveResult(consentIntent, resultCode,
            sms?.let { Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, it) })
        app.settle()
    }

    @Test
    fun consentedSmsWithTheExpectedTextResolvesWithIt() {
        val sms = "\u0686\u06cc\u200c\u0628\u062e\u0648\u0631\u06cc\u0645 code: 4821"
        assertEquals(listOf<String>(), start("1"))
        smsRetrieved(CommonStatusCodes.SUCCESS)
        userAnswers(RESULT_OK, sms)
        assertEquals(sms, app.resultOf("1").getJSONObject("data").getString("message"))
    }

    @Test
    fun otherTextDeniedConsentAndTimeoutAreRejectedWithTheirCodes() {
        start("1")
        smsRetrieved(CommonStatusCodes.SUCCESS)
        // Consent to this text, which lacks what the first test's SMS begins with, ends in
        // INVALID_SMS_CONTENT.
        userAnswers(RESULT_OK, "code: 4821")
        start("2")
        smsRetrieved(CommonStatusCodes.SUCCESS)
        userAnswers(RESULT_CANCELED)
        start("3")
        // A TIMEOUT status ends flow 3 without a consent prompt, so no user answer follows.
        smsRetrieved(CommonStatusCodes.TIMEOUT)
        assertEquals(listOf("INVALID_SMS_CONTENT", "USER_DENIED_CONSENT", "TIMEOUT"),
            listOf("1", "2", "3").map { app.resultOf(it).getJSONObject("error").getString("code") })
    }

    @Test
    fun oneFlowRunsAtATimeUntilStopped() {
        assertEquals(listOf<String>(), start("1"))
        start("2")
        // The second start is refused at once while flow 1 still waits.
        assertEquals("Another SMS consent operation is already in progress.", app.resultOf("2").rejection)
        app.post(app.message("SmsUserConsent", "stop", callbackId = "stop"))
        // Stopping rejects the waiting flow 1 and resolves the stop call itself; after that, start
        // 3 is accepted again.
        assertEquals(listOf("SMS consent was stopped.", null), listOf("1", "stop").map { app.resultOf(it).rejection })
        assertEquals(listOf<String>(), start("3"))
    }
}
