/*
 * Checks through the page's bridge that the AdTrace plugin hands the SDK the right things. Each
 * kind of login sends its own event token with the user id as user_id, and a missing userId sends
 * nothing. getAdid passes on the SDK's adid as it stands, and the activity's pause and resume
 * reach the SDK. Hand-offs are read back from the log entries that AdTrace writes under its tag,
 * so the tests that compare them clear the log first.
 */
package ir.miretec.app

import io.adtrace.sdk.AdTrace
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdTraceTest {
    private val app = LaunchedApp()

    /** What AdTrace was handed, as its stand-in logs it. */
    private fun handed() = ShadowLog.getLogsForTag("AdTrace").map { it.msg }

    @Test
    fun loginsHandAdTraceTheirOwnEventWithTheUserId() {
        ShadowLog.clear()
        assertEquals(null, app.call("AdTrace", "recordFirstLogin", JSONObject().put("userId", "42")).rejection)
        assertEquals(null, app.call("AdTrace", "recordLogin", JSONObject().put("userId", "7")).rejection)
        assertEquals(listOf("event xd4xte {user_id=42}", "event nt73yz {user_id=7}"), handed())
    }

    @Test
    fun loginWithoutUserIdIsRejectedAndHandsNothing() {
        ShadowLog.clear()
        assertEquals("userId is required", app.call("AdTrace", "recordLogin").rejection)
        assertEquals(listOf<String>(), handed())
    }

    @Test
    fun getAdidPassesOnWhatAdTraceGives() {
        // Until an adid is assigned, the answer's adid is null or absent.
        assertTrue(app.call("AdTrace", "getAdid").getJSONObject("data").isNull("adid"))
        AdTrace.assignedAdid = "ad-1"
        try {
            assertEquals("ad-1", app.call("AdTrace", "getAdid").getJSONObject("data").getString("adid"))
        } finally {
            AdTrace.assignedAdid = null
        }
    }

    @Test
    fun pauseAndResumeReachAdTrace() {
        ShadowLog.clear()
        app.controller.pause().resume()
        assertEquals(listOf("pause", "resume"), handed())
    }
}
