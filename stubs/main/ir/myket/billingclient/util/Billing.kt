/*
 * Stand-in for the result, purchase and inventory types of Myket's billing client (see IabHelper).
 */
package ir.myket.billingclient.util

import ir.myket.billingclient.IabHelper
import org.json.JSONObject

class IabResult(val response: Int, val message: String) {
    val isSuccess get() = response == IabHelper.BILLING_RESPONSE_RESULT_OK
    val isFailure get() = !isSuccess

    override fun toString() = "IabResult: $message (response: $response)"
}

class IabException(message: String) : Exception(message)

class Purchase(
    val orderId: String,
    val token: String,
    val developerPayload: String,
    val packageName: String,
    val sku: String,
    val purchaseTime: Long,
) {
    /** 0 is purchased; the stand-in refunds nothing. */
    val purchaseState = 0

    /** The stand-in signs nothing, so there is no signature to check against the public key. */
    val signature = ""

    val originalJson: String = JSONObject()
        .put("orderId", orderId)
        .put("purchaseToken", token)
        .put("developerPayload", developerPayload)
        .put("packageName", packageName)
        .put("productId", sku)
        .put("purchaseTime", purchaseTime)
        .put("purchaseState", purchaseState)
        .toString()
}

class Inventory(val allPurchases: List<Purchase>)
