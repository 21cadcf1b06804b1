/*
 * Stand-in for Google Play services, the device's program behind the SMS User Consent client, which
 * Robolectric lacks: starting the consent listener succeeds, as Play services does when it starts
 * listening. The SMS itself arrives as Android delivers it, by the SMS_RETRIEVED_ACTION broadcast.
 */
package device

import android.content.Context
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SmsRetriever::class)
class ShadowSmsRetriever {
    companion object {
        @JvmStatic
        @Implementation
        protected fun getClient(context: Context): SmsRetrieverClient = object : SmsRetrieverClient(context) {
            override fun startSmsRetriever() = Tasks.forResult<Void>(null)

            override fun startSmsUserConsent(senderAddress: String?) = Tasks.forResult<Void>(null)
        }
    }
}
