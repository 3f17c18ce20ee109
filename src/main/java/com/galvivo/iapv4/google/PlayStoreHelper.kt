/*
 * Wraps the Play Billing client for one activity, turning its callback-based connect, SKU detail
 * lookup, purchase lookup, consume and acknowledge calls into suspend functions that reconnect on
 * demand when the client is not ready. A single lazily built BillingClient, a connection flag and
 * one pending purchase listener are shared across all methods. Purchase updates from the billing
 * service go to the pending listener while a purchase flow is open, and to the constructor's
 * update callback otherwise. The host must forward onResume, onPause and onDestroy so the pending
 * purchase can time out and the connection is released.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.galvivo.analytics.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Delay after returning to the foreground before an unanswered purchase flow is reported as
 * failed: 5000 ms, or five seconds.
 */
private const val FOREGROUND_TIMEOUT_MS = 5000L

/**
 * Play Store API 연동과 관련한 처리를 헬퍼 클래스
 */
class PlayStoreHelper(
    private val activity: Activity,
    private val purchaseUpdateListener: () -> Unit
) {

    /**
     * Created lazily by getBillingClient and cleared by onDestroy or a failed connect, so the next
     * call builds a fresh client.
     */
    private var billingClient: BillingClient? = null
    /**
     * Lets the delayed timeout in onResume skip its work if the activity was paused again before
     * the delay ran out.
     */
    private var isPause = false

    /**
     * Holds at most one pending purchase callback. It is set just before launchBillingFlow and
     * cleared once any result has been delivered, so each purchase flow is answered only once.
     */
    private var purchaseListener: ((BillingResult, Purchase?) -> Unit)? = null

    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
    private val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main

    /**
     * Written only by the connection callbacks and the connect failure path, and checked together
     * with isReady before each query.
     */
    private var isConnected = false

    /**
     * Called when the activity returns to the foreground, which is where a finished or abandoned
     * billing screen hands control back.
     */
    fun onResume() {
        isPause = false

        // 진행 중인 구매가 있는 상태로 복귀한 뒤 일정 시간 동안 응답이 없으면 타임아웃 처리
        purchaseListener?.let {
            // Example: resume with a purchase pending and no update arrives within 5000 ms while
            // in the foreground. The callback then gets ERROR with a null purchase, and any later
            // update goes to purchaseUpdateListener instead.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    // The listener is read again inside the delayed block, because the purchase
                    // update may have already delivered a result and cleared it.
                    if (isPause.not()) {
                        purchaseListener?.let { listener ->
                            val result =
                                BillingResult.newBuilder()
                                    .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                                    .setDebugMessage("PlayStoreHelper onResume purchase failed, timeout")
                                    .build()
                            LoggerImpl.w("[HiveIAP] PlayStoreHelper onResume purchase failed, timeout")
                            listener.invoke(result, null)
                            // 타임아웃 응답을 전달했으므로 리스너 제거
                            purchaseListener = null
                        }
                    }
                },
                FOREGROUND_TIMEOUT_MS
            )

        }
    }

    fun onPause() {
        isPause = true
    }

    /**
     * Runs on the main dispatcher like the other client calls. Nulling the field means a later
     * call builds a new, unconnected client, and its isReady check forces a reconnect.
     */
    fun onDestroy() {
        CoroutineScope(mainDispatcher).launch {
            billingClient?.endConnection()

            billingClient = null
        }
    }

    /**
     * Returns the existing client or builds one and stores it. Every method reaches the client
     * through here, so only one purchase update listener is ever registered.
     */
    private fun getBillingClient(): BillingClient {
        return billingClient ?: let {
            val newClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener { billingResult: BillingResult, purchases: MutableList<Purchase>? ->
                    CoroutineScope(defaultDispatcher).launch {
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper billingResult: ${billingResult.responseCode} (${billingResult.debugMessage})")

                        val responseCode = billingResult.responseCode

                        // Read once into a local so the branch decision and the invocation use the
                        // same listener even if another path clears the field.
                        val listener = purchaseListener
                        if (listener != null) {
                            // 구매 진행 중인 경우
                            withContext(mainDispatcher) {
                                // Only the first purchase in the list is passed on, so with two
                                // purchases in one OK update the second is logged but not
                                // delivered here. A non-OK code or a null list gives a null
                                // purchase.
                                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                                    for (purchase in purchases) {
                                        LoggerImpl.iL("[HiveIAP] PlayStoreHelper Billing State Updated $purchase")
                                        LoggerImpl.iR("[HiveIAP] PlayStoreHelper Billing State Updated ")
                                    }
                                    listener.invoke(billingResult, purchases.first())
                                } else {
                                    listener.invoke(billingResult, null)
                                }
                                // Cleared after delivery so a later update, such as a promotional
                                // purchase, is routed to purchaseUpdateListener rather than to a
                                // finished flow.
                                purchaseListener = null
                            }
                        } else {
                            // 프로모션 구매 등 진행 중인 구매 없이 전달된 구매 갱신
                            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                                for (purchase in purchases) {
                                    LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $purchase")
                                    LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated")
                                }
                            }

                            // The update callback carries no purchase data. The receiver is
                            // expected to query purchases itself.
                            withContext(mainDispatcher) {
                                purchaseUpdateListener()
                            }
                        }
                    }
                }
                .build()

            billingClient = newClient

            newClient
        }
    }


    /**
     * Google Play 와의 연결을 시작하고 연결 성공 여부를 반환한다.
     * 연결 중 예외가 발생하면 BillingClient 를 해제하고 false 를 반환한다.
     */
    suspend fun awaitStartConnection(): Boolean {
        // Resumes with true only when setup returns OK. Later callbacks, such as a disconnect
        // after setup, find the continuation inactive and only update isConnected.
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitStartConnection")
            CoroutineScope(mainDispatcher).launch {
                try {
                    getBillingClient().startConnection(object : BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            // The flag tracks the latest setup outcome, so a disconnect later
                            // flips it back to false and makes the next query reconnect.
                            isConnected = billingResult.responseCode == BillingClient.BillingResponseCode.OK
                            if (continuation.isActive)
                                continuation.resume(isConnected)
                        }

                        override fun onBillingServiceDisconnected() {
                            isConnected = false
                            if (continuation.isActive)
                                continuation.resume(false)
                        }
                    })
                } catch (e: Throwable) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting exception : $e")
                    isConnected = false
                    billingClient?.endConnection()
                    billingClient = null
                    if (continuation.isActive)
                        continuation.resume(false)
                }
            }
        }
    }

    /**
     * 전달받은 Sku 속성의 상세 정보(Product)를 조회한다.
     */
    suspend fun awaitQueryConsumableSkuDetails(skuList: ArrayList<String>): List<SkuDetails>? {
        // Consumable products map to the INAPP type and subscriptions to SUBS, and both share
        // querySkuDetails.
        return querySkuDetails(skuList, BillingClient.SkuType.INAPP)
    }

    suspend fun awaitQuerySubsSkuDetails(skuList: ArrayList<String>): List<SkuDetails>? {
        return querySkuDetails(skuList, BillingClient.SkuType.SUBS)
    }

    /**
     * 전달받은 Sku 속성의 상세 정보(Product)를 조회한다.
     */
    private suspend fun querySkuDetails(
        skuList: ArrayList<String>,
        skuType: String
    ): List<SkuDetails>? {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper querySkuDetails SkuType: ($skuType)")

        // Reconnects when either the client reports it is not ready or the last setup did not
        // succeed, and gives up with null if that fails.
        if (getBillingClient().isReady == false || isConnected == false) {
            val connected = awaitStartConnection()

            if (connected == false) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper querySkuDetails reconnect failed")
                return null
            }
        }

        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(skuType)
            .build()

        // Resumes with the library's list on OK and with null on any other code or on a thrown
        // exception, so null means failure, not an empty result.
        return suspendCancellableCoroutine { continuation ->
            try {
                getBillingClient().querySkuDetailsAsync(params, SkuDetailsResponseListener { billingResult, skuDetailsList ->
                    if (continuation.isActive) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                            continuation.resume(skuDetailsList)
                        else
                            continuation.resume(null)
                    }
                })
            } catch (e: Throwable) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper querySkuDetails exception: $e")
                if (continuation.isActive)
                    continuation.resume(null)
            }
        }
    }

    /**
     * 전달받은 SkuDetails 속성의 아이템에 대해 purchaseFlow 를 요청한다.
     */
    fun purchaseFlow(activity: Activity, skuDetails: SkuDetails, oldSku: Purchase?, obfuscatedAccountId: String?, listener: (BillingResult, Purchase?) -> Unit) {
        // Results reach the listener on the default dispatcher when reconnect fails, and on the
        // main dispatcher when launching fails or the flow completes.
        LoggerImpl.i("[HiveIAP] PlayStoreHelper purchaseFlow: $skuDetails\n    oldSku: $oldSku")

        CoroutineScope(defaultDispatcher).launch {
            if (getBillingClient().isReady == false || isConnected == false) {
                val connected = awaitStartConnection()

                if (connected == false) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow reconnect failed")

                    val result = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                        .setDebugMessage("PlayStoreHelper purchaseFlow reconnect failed")
                        .build()

                    // The call returns to the caller with SERVICE_UNAVAILABLE without ever setting
                    // purchaseListener, so onResume has nothing to time out.
                    listener.invoke(result, null)
                    return@launch
                }
            }

            val builder = BillingFlowParams.newBuilder()
            builder.setSkuDetails(skuDetails)
            oldSku?.let {
                // With a current purchase given, the flow replaces it using that SKU and token
                // with immediate time-based proration. Without one, it is a plain new purchase.
                builder.setOldSku(it.sku, it.purchaseToken)
                builder.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
            }
            // The account id is attached only when provided.
            obfuscatedAccountId?.let {
                builder.setObfuscatedAccountId(it)
            }
            val params = builder.build()
            withContext(mainDispatcher) {
                // Set before launchBillingFlow because the update callback can fire as soon as the
                // flow starts and must find the listener.
                purchaseListener = listener
                val result = getBillingClient().launchBillingFlow(activity, params)
                // A non-OK launch means no update will follow, so the listener is cleared and
                // answered directly with the launch result.
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    purchaseListener = null
                    listener.invoke(result, null)
                }
            }
        }
    }

    /**
     * BillingClient 의 queryPurchases 호출
     */
    suspend fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryPurchases")
        // The connection result is not checked here. The query runs either way and its own billing
        // result reflects any failure.
        if (getBillingClient().isReady == false || isConnected == false) {
            withContext(mainDispatcher) {
                awaitStartConnection()
            }
        }

        // This is the client's synchronous cached-purchases query for the given type. It may
        // throw, which awaitFindPurchase catches.
        val result = getBillingClient().queryPurchases(skuType)

        LoggerImpl.d("[HiveIAP] PlayStoreHelper queryPurchases Result: ${result.billingResult.responseCode} (${result.billingResult.debugMessage})")

        return result
    }

    /**
     * 전달받은 Sku 속성의 구매 정보에 대해 Consume 요청을 진행하고 BillingResult 를 반환한다.
     */
    suspend fun awaitConsumePurchase(sku: String): Pair<BillingResult, Purchase?> {
        // Looks up the owned INAPP purchase for the SKU and consumes it by token, returning the
        // consume result paired with the purchase that was found.
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase: $sku")
            CoroutineScope(defaultDispatcher).launch {
                val purchase = awaitFindPurchase(sku, BillingClient.SkuType.INAPP)

                if (purchase != null) {
                    val params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                    getBillingClient().consumeAsync(params, ConsumeResponseListener { billingResult, _ ->
                        if (continuation.isActive)
                            continuation.resume(Pair(billingResult, purchase))
                    })
                } else {
                    // No matching purchase, either active or in history, is reported as
                    // ITEM_NOT_OWNED paired with a null purchase.
                    val result = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                        .setDebugMessage("PlayStoreHelper awaitConsumePurchase item not owned: $sku")
                        .build()

                    if (continuation.isActive) {
                        continuation.resume(Pair(result, null))
                    }
                }
            }
        }
    }

    /**
     * 전달받은 Sku 속성의 구매 정보에 대해 Acknowledge 요청을 진행하고 BillingResult 를 반환한다.
     */
    suspend fun awaitAcknowledgePurchase(sku: String): Pair<BillingResult, Purchase?> {
        // Same flow as awaitConsumePurchase, but it searches SUBS purchases and acknowledges
        // instead of consuming.
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase: $sku")
            CoroutineScope(defaultDispatcher).launch {
                val purchase = awaitFindPurchase(sku, BillingClient.SkuType.SUBS)

                if (purchase != null) {
                    val params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()

                    getBillingClient().acknowledgePurchase(params, AcknowledgePurchaseResponseListener { billingResult ->
                        if (continuation.isActive)
                            continuation.resume(Pair(billingResult, purchase))
                    })
                } else {
                    val result = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                        .setDebugMessage("PlayStoreHelper awaitAcknowledgePurchase item not owned: $sku")
                        .build()

                    if (continuation.isActive) {
                        continuation.resume(Pair(result, null))
                    }
                }
            }
        }
    }

    /**
     * 전달받은 Sku 에 대한 구매 정보를 queryPurchases 에서 찾고, 없으면 구매 이력에서 조회한다.
     */
    private suspend fun awaitFindPurchase(sku: String, skuType: String): Purchase? {
        // Searches in two stages: active purchases first, then purchase history. It resumes with
        // null on reconnect failure or when neither stage finds the SKU.
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase: $sku")
            CoroutineScope(defaultDispatcher).launch {
                if (getBillingClient().isReady == false || isConnected == false) {
                    val connected = awaitStartConnection()

                    if (connected == false) {
                        LoggerImpl.e("[HiveIAP] PlayStoreHelper findPurchase reconnect failed")
                        if (continuation.isActive)
                            continuation.resume(null)
                        return@launch
                    }
                }

                try {
                    // Matching is by exact SKU string, and the first match wins. A null purchases
                    // list falls through to the history lookup.
                    val purchase = queryPurchases(skuType).purchasesList?.firstOrNull { it.sku == sku }
                    if (purchase != null) {
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase find on queryPurchases: $sku")

                        if (continuation.isActive)
                            continuation.resume(purchase)

                        return@launch
                    }
                } catch (t: Throwable) {
                    // queryPurchases 실패시 별도로 처리 없이 PurchaseHistory 에서 다시 조회
                }

                try {
                    // The history callback's billing result is ignored. A null record list or no
                    // matching SKU yields null.
                    getBillingClient().queryPurchaseHistoryAsync(skuType, PurchaseHistoryResponseListener { _, records ->
                        val record = records?.firstOrNull { it.sku == sku }
                        val purchase = record?.let {
                            // A history record is rebuilt into a Purchase from its JSON and
                            // signature. If the constructor throws, the result is null rather than
                            // an error.
                            runCatching { Purchase(it.originalJson, it.signature) }.getOrNull()
                        }
                        if (continuation.isActive)
                            continuation.resume(purchase)
                    })
                } catch (t: Throwable) {
                    // A throw from starting the history query still resumes the caller with null,
                    // so awaitFindPurchase never stays suspended on that path.
                    LoggerImpl.w("[HiveIAP] PlayStoreHelper awaitFindPurchase queryPurchaseHistoryAsync exception: $t")
                    if (continuation.isActive) {
                        continuation.resume(null)
                    }
                }
            }
        }
    }
}
