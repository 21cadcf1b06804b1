/*
 * Exercises the Store plugin's purchase flow against the billing client through the page's bridge.
 * A purchase succeeds only after IabHelper.payFor has paid for its product. The purchase is then
 * owned, listed in the history and removed by consuming it. The tests also cover the refusals: a
 * missing productId, no connection, an unpaid purchase, a second purchase while one is pending,
 * and consuming a token that was already consumed. They also check that the store's comment page
 * opens.
 */
package ir.miretec.app

import android.content.Intent
import ir.myket.billingclient.IabHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val app = LaunchedApp()
    private val coins = JSONObject().put("productId", "coins").put("payload", "order-7")

    @Test
    fun startPaymentNeedsAProductAndAConnection() {
        assertEquals("productId is required", app.call("Store", "startPayment").rejection)
        assertEquals("Not connected. Call connect() first", app.call("Store", "startPayment", coins).rejection)
    }

    @Test
    fun unpaidPurchaseIsRejectedWithTheStoresMessage() {
        assertEquals(null, app.call("Store", "connect").rejection)
        // The rejection carries the billing result's message for an unpaid product.
        assertEquals("Payment for coins was not made.", app.call("Store", "startPayment", coins).rejection)
    }

    @Test
    fun secondPurchaseWhileOneIsPendingIsRejected() {
        app.call("Store", "connect")
        for (id in listOf("a", "b")) {
            // Both messages are posted before settling, so b arrives while a's purchase flow still
            // waits on the main thread and is refused.
            app.pageBridge.postMessage(app.message("Store", "startPayment", coins, id))
        }
        app.settle()
        assertEquals("Another purchase in progress", app.resultOf("b").rejection)
    }

    @Test
    fun paidPurchaseIsOwnedUntilConsumed() {
        app.call("Store", "connect")
        // payFor adds one paid product, which the next purchase of coins spends.
        IabHelper.payFor("coins")
        val purchase = app.call("Store", "startPayment", coins).getJSONObject("data")
        assertEquals(listOf("PURCHASED", "coins", "order-7", "ir.miretec.app"),
            listOf("purchaseState", "productId", "payload", "packageName").map { purchase.getString(it) })

        val history = app.call("Store", "getPurchaseHistory").getJSONObject("data").getJSONArray("purchases")
        assertEquals(1, history.length())
        val token = history.getJSONObject(0).getString("purchaseToken")
        assertEquals(purchase.getString("purchaseToken"), token)

        assertEquals(null, app.call("Store", "consumePurchase", JSONObject().put("purchaseToken", token)).rejection)
        assertEquals(0, app.call("Store", "getPurchaseHistory").getJSONObject("data").getJSONArray("purchases").length())
        assertEquals("Purchase with provided token not found",
            app.call("Store", "consumePurchase", JSONObject().put("purchaseToken", token)).rejection)
    }

    @Test
    fun addCommentOpensMyketsCommentPageOrRejects() {
        assertEquals(null, app.call("Store", "addComment").rejection)
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("myket://comment?id=ir.miretec.app", opened.dataString)

        // With activity checking on, the comment intent finds no activity, and the plugin's
        // rejection begins with a fixed prefix before the error.
        shadowOf(app.activity.application).checkActivities(true)
        assertTrue(app.call("Store", "addComment").rejection!!.startsWith("Failed to open Myket comment page: "))
    }
}
