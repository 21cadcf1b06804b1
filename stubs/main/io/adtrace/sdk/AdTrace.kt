/*
 * Stand-in for AdTrace's Android SDK, the client of an ad service that no registry here serves and
 * that is not rebuilt. It hands nothing on: each event, resume and pause is written to the log under
 * the tag "AdTrace", where a user of the app sees it. No ad service assigns an id here, so getAdid
 * answers null until assignedAdid is set.
 */
package io.adtrace.sdk

import android.util.Log

object AdTrace {
    private const val TAG = "AdTrace"

    /** The id the ad service would have assigned to this install. */
    var assignedAdid: String? = null

    fun trackEvent(event: AdTraceEvent) {
        Log.i(TAG, "event ${event.eventToken} ${event.parameters}")
    }

    fun getAdid(): String? = assignedAdid

    fun onResume() {
        Log.i(TAG, "resume")
    }

    fun onPause() {
        Log.i(TAG, "pause")
    }
}

class AdTraceEvent(val eventToken: String) {
    val parameters = linkedMapOf<String, String>()

    fun addEventParameter(key: String, value: String) {
        parameters[key] = value
    }
}
