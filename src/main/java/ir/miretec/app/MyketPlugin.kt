/*
 * Implements in-app billing through the Myket IabHelper and exposes it to JS as the Store plugin.
 * connect must run first: it replaces any existing helper and resolves once setup succeeds, and
 * the other billing methods reject while mHelper is null. startPayment parks its call in
 * pendingPurchaseCall until purchaseFinishedListener settles it, so only one purchase can be in
 * flight. consumePurchase and getPurchaseHistory query the inventory asynchronously and answer
 * from the callback. Each async callback checks mHelper again, since handleOnDestroy may dispose
 * and clear it before the result arrives.
 */
package ir.miretec.app

import android.content.Intent
import android.net.Uri
import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import ir.myket.billingclient.IabHelper
import ir.myket.billingclient.util.IabException
import ir.myket.billingclient.util.IabResult
import org.json.JSONObject

@CapacitorPlugin(name = "Store")
class MyketPlugin : StorePlugin() {

    companion object {
        private const val TAG = "MyketPlugin"
    }
    /**
     * Null until connect runs and again after handleOnDestroy, and every billing entry point
     * checks it first.
     */
    private var mHelper: IabHelper? = null
    /**
     * The JS call waiting on the current purchase flow; when it is non-null a purchase is in
     * progress and startPayment rejects new calls.
     */
    private var pendingPurchaseCall: PluginCall? = null

    /**
     * Takes and clears the pending call first, so a late or repeated callback finds nothing and
     * only logs. It then rejects on a disposed helper, a failed result or a null purchase, and
     * otherwise resolves with the purchase fields.
     */
    private val purchaseFinishedListener = IabHelper.OnIabPurchaseFinishedListener { result, purchase ->
        val call = pendingPurchaseCall ?: run {
            Log.w(TAG, "purchaseFinished but no pending call")
            return@OnIabPurchaseFinishedListener
        }
        pendingPurchaseCall = null

        if (mHelper == null) {
            call.reject("Helper disposed")
            return@OnIabPurchaseFinishedListener
        }

        if (result.isFailure) {
            Log.e(TAG, "Error purchasing: ${result.message}")
            call.reject(result.message)
            return@OnIabPurchaseFinishedListener
        }

        if (purchase == null) {
            call.reject("Purchase was null")
            return@OnIabPurchaseFinishedListener
        }

        Log.d(TAG, "Purchase successful: $purchase")
        val resp = JSObject().apply {
            put("orderId", purchase.orderId ?: JSONObject.NULL)
            put("purchaseToken", purchase.token ?: JSONObject.NULL)
            put("payload", purchase.developerPayload ?: JSONObject.NULL)
            put("packageName", purchase.packageName ?: JSONObject.NULL)
            // A purchaseState of 0 is reported as PURCHASED and any other value as REFUNDED;
            // string fields that are absent become JSON null rather than being left out.
            put("purchaseState", if (purchase.purchaseState == 0) "PURCHASED" else "REFUNDED")
            put("purchaseTime", purchase.purchaseTime)
            put("productId", purchase.sku ?: JSONObject.NULL)
            put("originalJson", purchase.originalJson ?: JSONObject.NULL)
            put("dataSignature", purchase.signature ?: JSONObject.NULL)
        }
        call.resolve(resp)
    }

    @PluginMethod
    override fun connect(call: PluginCall) {
        val activity = bridge.activity ?: run {
            call.reject("no actvity")
            return
        }

        // Disposing the previous helper means repeated connect calls leave only one live helper.
        mHelper?.dispose() // if any
        mHelper = IabHelper(
            activity.applicationContext,
            "YOUR_MYKET_RSA_PUBLIC_KEY"
        )
        mHelper?.enableDebugLogging(false)

        // The call is settled in the setup callback, and the mHelper check there covers disposal
        // between startSetup and that callback.
        mHelper?.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {
                if (mHelper == null) {
                    call.reject("Helper was disposed")
                    return
                }
                if (!result.isSuccess) {
                    Log.e(TAG, "Error setting up IAB: $result")
                    call.reject("CONNECTION_FAILED")
                    return
                }
                call.resolve()
                Log.d(TAG, "onIabSetupFinished: success")
            }
        })
    }

    @PluginMethod
    override fun startPayment(call: PluginCall) {
        val activity = bridge.activity ?: run {
            call.reject("No activity")
            return
        }

        val skuId = call.getString("productId") ?: run {
            call.reject("productId is required")
            return
        }

        // payload is optional, and when it is absent an empty developer payload is sent.
        val payload = call.getString("payload") ?: ""

        val helper = mHelper ?: run {
            call.reject("Not connected. Call connect() first")
            return
        }

        // Guards the single pendingPurchaseCall slot, since a second purchase would otherwise
        // overwrite the first call and leave it unsettled.
        if (pendingPurchaseCall != null) {
            call.reject("Another purchase in progress")
            return
        }
        pendingPurchaseCall = call

        try {
            helper.launchPurchaseFlow(
                activity,
                skuId,
                purchaseFinishedListener,
                payload
            )
        } catch (e: IabException) {
            // Clearing the slot when the launch fails synchronously stops later purchases from
            // being rejected as already in progress.
            pendingPurchaseCall = null
            Log.e(TAG, "startPayment: ", e)
            call.reject("Error launching purchase flow. Another async operation in progress.")
        }
    }

    @PluginMethod
    override fun consumePurchase(call: PluginCall) {
        val purchaseToken = call.getString("purchaseToken") ?: run {
            call.reject("purchaseToken is required")
            return
        }

        val helper = mHelper ?: run {
            call.reject("Not connected. Call connect() first")
            return
        }

        try {
            // The call is settled in the callback: it rejects on disposal, on a failed query or
            // when no purchase matches the token, and otherwise consumes the matching purchase.
            helper.queryInventoryAsync(true, null) { result, inv ->
                if (mHelper == null) {
                    call.reject("Helper disposed")
                    return@queryInventoryAsync
                }

                if (result.isFailure) {
                    call.reject("Failed to query inventory: ${result.message}")
                    return@queryInventoryAsync
                }

                val purchase = inv?.allPurchases?.find { it.token == purchaseToken }
                if (purchase == null) {
                    call.reject("Purchase with provided token not found")
                    return@queryInventoryAsync
                }
                try {
                    // The consume is chained inside the inventory callback, so the call resolves
                    // only after the store confirms it; an IabException thrown at once, such as
                    // when another async operation is running, rejects instead.
                    mHelper?.consumeAsync(purchase) { _, consumeResult ->
                        if (mHelper == null) {
                            call.reject("Helper disposed")
                            return@consumeAsync
                        }
                        if (consumeResult.isSuccess) {
                            call.resolve()
                        } else {
                            call.reject("Error while consuming: ${consumeResult.message}")
                        }
                    }
                } catch (e: IabException) {
                    call.reject("Error consuming. Another async operation in progress.")
                }
            }
        } catch (e: IabException) {
            // Covers queryInventoryAsync throwing before any callback runs, so the call is still
            // settled.
            call.reject("Error querying inventory. Another async operation in progress.")
        }
    }

    @PluginMethod
    override fun getPurchaseHistory(call: PluginCall) {
        val helper = mHelper ?: run {
            call.reject("Not connected. Call connect() first")
            return
        }

        try {
            // Each purchase is mapped with the same fields as a purchase result, and a null
            // inventory gives an empty purchases array rather than a rejection.
            helper.queryInventoryAsync(true, null) { result, inv ->
                if (mHelper == null) {
                    call.reject("Helper disposed")
                    return@queryInventoryAsync
                }
                if (result.isFailure) {
                    call.reject("Failed to query inventory: ${result.message}")
                    return@queryInventoryAsync
                }

                val list = JSArray()
                inv?.allPurchases?.forEach { p ->
                    list.put(JSObject().apply {
                        put("orderId", p.orderId ?: JSONObject.NULL)
                        put("purchaseToken", p.token ?: JSONObject.NULL)
                        put("payload", p.developerPayload ?: JSONObject.NULL)
                        put("packageName", p.packageName ?: JSONObject.NULL)
                        put("purchaseState", if (p.purchaseState == 0) "PURCHASED" else "REFUNDED")
                        put("purchaseTime", p.purchaseTime)
                        put("productId", p.sku ?: JSONObject.NULL)
                        put("originalJson", p.originalJson ?: JSONObject.NULL)
                        put("dataSignature", p.signature ?: JSONObject.NULL)
                    })
                }

                val response = JSObject().apply {
                    put("purchases", list)
                }

                call.resolve(response)
            }
        } catch (e: IabException) {
            call.reject("Error querying inventory. Another async operation in progress.")
        }
    }

    @PluginMethod
    override fun addComment(call: PluginCall) {
        val packageName = context.packageName
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("myket://comment?id=${packageName}")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            bridge.activity?.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            call.reject("Failed to open Myket comment page: ${e.message}")
        }
    }

    /**
     * Disposes the helper and sets mHelper to null, so callbacks still in flight reject with a
     * disposal message rather than using it.
     */
    override fun handleOnDestroy() {
        super.handleOnDestroy()
        Log.d(TAG, "Destroying helper.")
        if (mHelper != null) {
            mHelper?.dispose()
            mHelper = null
        }
    }
}
