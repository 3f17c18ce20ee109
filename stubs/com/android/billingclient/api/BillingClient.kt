/*
 * Stand-in for the Play Billing Library 3 (com.android.billingclient.api), which no registry here
 * serves: only the members PlayStoreHelper calls, with the library's constant values. The client
 * answers as the Play Store would for a user who has paid nothing: setup OK, one SkuDetails per
 * requested id and type, a checkout that the user cancels, no owned purchases and no history.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class BillingClient internal constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {

    var isReady = false
        private set

    /**
     * Answers OK at once on the caller's thread and never reports a disconnect; the library's
     * client binds to the Play Store service and answers later, on the main thread.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Returns an entry for every id, even ids no store lists, and answers before returning.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val skuDetailsList = params.skusList.map {
            SkuDetails(JSONObject().put("productId", it).put("type", params.type).toString())
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), skuDetailsList.toMutableList())
    }

    /** Opens the checkout, which the user leaves without paying; its answer comes on the main looper. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // Ignores the activity and params and opens no screen, unlike the library, which shows the
        // Play checkout.
        Handler(Looper.getMainLooper()).post {
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        }
        return result(BillingResponseCode.OK)
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(result(BillingResponseCode.OK), mutableListOf())

    fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) =
        listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), mutableListOf())

    /**
     * Always answers ITEM_NOT_OWNED without looking at the token; the library consumes a purchase
     * the user owns.
     */
    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) =
        listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken)

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED))

    private fun result(responseCode: Int) = BillingResult.newBuilder().setResponseCode(responseCode).build()

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        // Checks only that a listener was set; the library's build() also throws when
        // enablePendingPurchases was not called.
        fun build() = BillingClient(checkNotNull(listener))
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val ERROR = 6
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    companion object {
        /**
         * The context is ignored; the library needs it to reach the Play Store.
         */
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
    class Builder internal constructor() {
        private var responseCode = BillingClient.BillingResponseCode.OK
        private var debugMessage = ""

        fun setResponseCode(responseCode: Int) = apply { this.responseCode = responseCode }
        fun setDebugMessage(debugMessage: String) = apply { this.debugMessage = debugMessage }
        fun build() = BillingResult(responseCode, debugMessage)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val skuDetails: SkuDetails?,
    val oldSku: String?,
    val oldSkuPurchaseToken: String?,
    val replaceSkusProrationMode: Int,
    val obfuscatedAccountId: String?
) {
    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null
        private var oldSku: String? = null
        private var oldSkuPurchaseToken: String? = null
        private var replaceSkusProrationMode = 0
        private var obfuscatedAccountId: String? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun setOldSku(oldSku: String, purchaseToken: String) = apply {
            this.oldSku = oldSku
            oldSkuPurchaseToken = purchaseToken
        }
        fun setReplaceSkusProrationMode(mode: Int) = apply { replaceSkusProrationMode = mode }
        fun setObfuscatedAccountId(accountId: String) = apply { obfuscatedAccountId = accountId }
        fun build() = BillingFlowParams(skuDetails, oldSku, oldSkuPurchaseToken, replaceSkusProrationMode, obfuscatedAccountId)
    }

    object ProrationMode {
        const val IMMEDIATE_WITH_TIME_PRORATION = 1
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams private constructor(val skusList: List<String>, val type: String) {
    class Builder internal constructor() {
        private var skusList = listOf<String>()
        private var type = ""

        fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skusList, type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""

        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

/** Details of a product, read from the JSON the store sends. */
class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.optString("productId")
    val type: String = json.optString("type")

    override fun toString() = "SkuDetails: $originalJson"
}

/** A purchase, read from the JSON the store signed. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.optString("productId")
    val purchaseToken: String = json.optString("purchaseToken")

    override fun toString() = "Purchase. Json: $originalJson"

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: MutableList<Purchase>?)
}

class PurchaseHistoryRecord(val originalJson: String, val signature: String) {
    val sku: String = JSONObject(originalJson).optString("productId")
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(billingResult: BillingResult, purchaseHistoryRecordList: MutableList<PurchaseHistoryRecord>?)
}
