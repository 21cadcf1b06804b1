/*
 * Connects a Capacitor JavaScript call to the Play Services SMS User Consent API. start saves the
 * call and stores its callback id, then startSmsUserConsent registers a broadcast receiver and
 * asks SmsRetriever to listen. When a message arrives, the receiver reads its status and, on
 * success, opens the consent screen, whose result comes back in handleSmsConsentResult. Each path
 * ends by resolving or rejecting the call and then calling cleanup, which unregisters the
 * receiver, releases the saved call and clears activeCallId so that start can run again.
 */
package ir.miretec.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

@CapacitorPlugin(name = "SmsUserConsent")
class SmsUserConsentPlugin : Plugin() {
    private val TAG = "SmsUserConsentPlugin"
    companion object {
        // Error codes for the plugin
        private const val ERROR_CODE_TIMEOUT = "TIMEOUT"
        private const val ERROR_CODE_NULL_CONSENT = "NULL_CONSENT_INTENT"
        private const val ERROR_CODE_LISTENER_FAILED = "LISTENER_TASK_FAILED"
        /**
         * Both a missing message extra and a failed content check are rejected with this code.
         */
        private const val ERROR_CODE_INVALID_SMS = "INVALID_SMS_CONTENT"
        private const val ERROR_CODE_USER_DENIED = "USER_DENIED_CONSENT"
    }

    /**
     * Kept so that unregisterSmsReceiver can remove it; it is non-null only while a listen is
     * registered.
     */
    private var smsReceiver: BroadcastReceiver? = null
    /**
     * Callback id of the saved call in progress; while it is non-null, start rejects new calls,
     * and only cleanup clears it.
     */
    private var activeCallId: String? = null
    @PluginMethod
    fun start(call: PluginCall) {
        if (activeCallId != null) {
            call.reject("Another SMS consent operation is already in progress.")
            return
        }

        // Saving keeps the call open after start returns, so it can be settled later from the
        // broadcast or the activity result.
        bridge.saveCall(call)
        activeCallId = call.callbackId
        Log.d(TAG, "start: ")
        try {
            startSmsUserConsent(call)
            Log.d(TAG, "startSmsUserConsent: success")
        } catch (e: Exception) {
            call.reject("Failed to start SMS User Consent listener.", e)
            // With no argument, cleanup finds the call to release through activeCallId.
            cleanup()
        }
    }

    /**
     * Reject and release the current saved call and unregister the active receiver.
     */
    @PluginMethod
    fun stop(call: PluginCall) {
        // The safe call skips the reject when no saved call is found; the stop call itself is
        // still resolved.
        bridge.getSavedCall(activeCallId)?.reject("SMS consent was stopped.")
        cleanup()
        call.resolve()
    }

    /**
     * The receiver is registered before listening begins, and the listen is started with a null
     * sender, so messages from any number are accepted.
     */
    private fun startSmsUserConsent(call: PluginCall) {
        registerSmsReceiver(call)
        Log.d(TAG, "startSmsUserConsent: ")
        SmsRetriever.getClient(context).startSmsUserConsent(null)
            .addOnSuccessListener {
                Log.d(TAG, "startSmsUserConsent OnSuccessListener ")

            }
            .addOnFailureListener { e ->
                Log.e(TAG, "OnFailureListener: ", e)
                // Only failure settles the call here; on success the outcome arrives later through
                // the broadcast.
                call.reject("Failed to start SMS User Consent listener.", ERROR_CODE_LISTENER_FAILED, e)
                cleanup(call)
            }
    }

    private fun registerSmsReceiver(call: PluginCall) {
        // Clears any earlier receiver first, so at most one stays registered.
        unregisterSmsReceiver() // Ensure no duplicate receivers

        smsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                    try {
                        Log.d(TAG, "onReceive: SMS_RETRIEVED_ACTION")

                        val status: Status?
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // On API 33 and above the typed getParcelableExtra is used; older
                            // versions fall back to the untyped form.
                            status = IntentCompat.getParcelableExtra(
                                intent,
                                SmsRetriever.EXTRA_STATUS,
                                Status::class.java
                            )
                        } else status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS)

                        if (status == null) {
                            call.reject("Received null status from broadcast.")
                            cleanup(call)
                            return
                        }

                        // SUCCESS opens the consent screen, TIMEOUT and any other code reject the
                        // call, and each rejection is followed by cleanup.
                        when (status.statusCode) {
                            CommonStatusCodes.SUCCESS -> {
                                val consentIntent: Intent?
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    consentIntent = intent.getParcelableExtra(
                                        SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java
                                    )
                                } else consentIntent =
                                    intent.getParcelableExtra<Intent?>(SmsRetriever.EXTRA_CONSENT_INTENT)

                                if (consentIntent != null) {
                                    try {
                                        Log.d(TAG, "onReceive: startActivityForResult")

                                        // The string must match the name of the @ActivityCallback
                                        // method that receives the result.
                                        startActivityForResult(call, consentIntent, "handleSmsConsentResult")
                                    } catch (e: Exception) {
                                        call.reject("Could not start consent intent.", e)
                                        cleanup(call)
                                    }
                                } else {
                                    call.reject("Consent intent was null.", ERROR_CODE_NULL_CONSENT)
                                    cleanup(call)
                                }
                            }

                            CommonStatusCodes.TIMEOUT -> {
                                call.reject("Listener timed out after 5 minutes.", ERROR_CODE_TIMEOUT)
                                cleanup(call)
                            }

                            else -> {
                                call.reject(
                                    "Listener failed with status code: " + status.statusCode)
                                cleanup(call)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Listener failed with exception: ", e)
                        call.reject("Listener failed with exception: ", e)
                        cleanup(call)
                    }
                }
            }
        }

        val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        // Only senders holding SmsRetriever.SEND_PERMISSION can deliver to this receiver, and it
        // is exported because the broadcast comes from outside the app.
        ContextCompat.registerReceiver(
            context,
            smsReceiver!!,
            intentFilter,
            SmsRetriever.SEND_PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    @ActivityCallback
    private fun handleSmsConsentResult(call: PluginCall?, result: ActivityResult) {
        // With a null call, cleanup falls back to the saved call found through activeCallId.
        if (call == null) {
            cleanup(call)
            return
        }

        try {
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val message = result.data
                    ?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)

                if (message != null) {
                    // Resolves only when the message contains this fixed substring; any other text
                    // is rejected as invalid.
                    if (message.contains("\u0686\u06cc\u200c\u0628\u062e\u0648\u0631\u06cc\u0645")) { // Basic content validation
                        val ret = JSObject()
                        ret.put("message", message)
                        call.resolve(ret)
                    } else {
                        call.reject("SMS content did not match expected format.", ERROR_CODE_INVALID_SMS)
                    }
                } else {
                    call.reject("SMS content did not match expected format.", ERROR_CODE_INVALID_SMS)
                }
            } else {
                call.reject("User denied SMS consent.", ERROR_CODE_USER_DENIED)
            }
        } finally {
            // Runs after resolve, after reject or after an exception, so the receiver and saved
            // call are always freed.
            cleanup(call)
        }
    }

    /**
     * Does nothing when no receiver is held, so it is safe to call more than once.
     */
    private fun unregisterSmsReceiver() {
        if (smsReceiver != null) {
            try {
                context.unregisterReceiver(smsReceiver)
            } catch (e: Exception) {
                // Receiver may already have been unregistered
                Log.w(TAG, "SmsReceiver was already unregistered.", e)
            } finally {
                // Cleared in finally, so an unregister that throws still does not leave a stale
                // reference.
                smsReceiver = null
            }
        }
    }

    /**
     * When the plugin is destroyed, the receiver is unregistered and any pending saved call is
     * released.
     */
    override fun handleOnDestroy() {
        cleanup()
        super.handleOnDestroy()
    }

    private fun cleanup(call: PluginCall? = null) {
        unregisterSmsReceiver()
        // An explicit call takes priority, and otherwise the saved call is looked up by id;
        // release removes it from the bridge.
        val targetCall = call ?: bridge.getSavedCall(activeCallId)
        targetCall?.release(bridge)
        activeCallId = null
    }
}
