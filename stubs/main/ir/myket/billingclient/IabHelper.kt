/*
 * Stand-in for Myket's billing client, a billing service that no registry here serves and that is
 * not rebuilt. It answers unpaid: setup succeeds, and a purchase flow ends in a failure with no
 * purchase unless a test's own call to payFor has paid for that product; then the flow ends in a
 * purchase that the store owns until it is consumed. Results arrive on the main thread, and only one
 * operation runs at a time, as with the real client.
 */
package ir.myket.billingclient

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import ir.myket.billingclient.util.IabException
import ir.myket.billingclient.util.IabResult
import ir.myket.billingclient.util.Inventory
import ir.myket.billingclient.util.Purchase
import java.util.UUID

class IabHelper(context: Context, base64PublicKey: String) {

    fun interface OnIabSetupFinishedListener {
        fun onIabSetupFinished(result: IabResult)
    }

    fun interface OnIabPurchaseFinishedListener {
        fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?)
    }

    fun interface QueryInventoryFinishedListener {
        fun onQueryInventoryFinished(result: IabResult, inv: Inventory?)
    }

    fun interface OnConsumeFinishedListener {
        fun onConsumeFinished(purchase: Purchase, result: IabResult)
    }

    companion object {
        private const val TAG = "IabHelper"
        const val BILLING_RESPONSE_RESULT_OK = 0
        const val BILLING_RESPONSE_RESULT_USER_CANCELED = 1
        const val BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8
        private val paidSkus = mutableSetOf<String>()
        private val owned = mutableListOf<Purchase>()

        /** Pays for one purchase of [sku]. Only a test calls this: nothing in the app can pay. */
        fun payFor(sku: String) {
            paidSkus += sku
        }
    }

    private val packageName = context.packageName
    private val main = Handler(Looper.getMainLooper())
    private var debugLogging = false
    private var disposed = false
    @Volatile private var asyncOperation: String? = null

    fun enableDebugLogging(enable: Boolean) {
        debugLogging = enable
    }

    fun startSetup(listener: OnIabSetupFinishedListener) {
        main.post { listener.onIabSetupFinished(IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")) }
    }

    fun launchPurchaseFlow(act: Activity, sku: String, listener: OnIabPurchaseFinishedListener, extraData: String) {
        finish("launchPurchaseFlow") {
            if (!paidSkus.remove(sku)) {
                listener.onIabPurchaseFinished(IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Payment for $sku was not made."), null)
                return@finish
            }
            val purchase = Purchase(
                "MKT.${UUID.randomUUID()}", UUID.randomUUID().toString(), extraData, packageName, sku,
                System.currentTimeMillis()
            )
            owned += purchase
            listener.onIabPurchaseFinished(IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase)
        }
    }

    fun queryInventoryAsync(querySkuDetails: Boolean, moreSkus: List<String>?, listener: QueryInventoryFinishedListener) {
        finish("queryInventory") {
            listener.onQueryInventoryFinished(IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), Inventory(owned.toList()))
        }
    }

    fun consumeAsync(purchase: Purchase, listener: OnConsumeFinishedListener) {
        finish("consume") {
            if (owned.removeAll { it.token == purchase.token }) {
                listener.onConsumeFinished(purchase, IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku ${purchase.sku}"))
            } else {
                listener.onConsumeFinished(purchase, IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: ${purchase.sku}"))
            }
        }
    }

    fun dispose() {
        disposed = true
    }

    /** Starts [operation] and finishes it on the main thread; a second one meanwhile is refused. */
    private fun finish(operation: String, result: () -> Unit) {
        check(!disposed) { "IabHelper was disposed of." }
        asyncOperation?.let { throw IabException("Can't start async operation ($operation) because another async operation ($it) is in progress.") }
        asyncOperation = operation
        main.post {
            asyncOperation = null
            if (debugLogging) Log.d(TAG, "Finished $operation")
            result()
        }
    }
}
