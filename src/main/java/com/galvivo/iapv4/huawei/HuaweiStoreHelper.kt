/*
 * Wraps the Huawei IAP client for the store layer: it checks the environment, looks up products,
 * opens checkout, lists owned purchases and consumes them. Each call gets a client for
 * HiveActivity.recentActivity, runs a task and reports through a callback, so failures are logged
 * and passed back as a false result rather than thrown. The sign-in and checkout flows leave
 * through startResolutionForResult and come back only through onActivityResult, which the host
 * activity must forward. Until then, the pending callbacks are held in fields. Owned purchases
 * from paged requests are collected into one shared list.
 */
package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.view.View
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.iap.util.IapClientHelper

internal class HuaweiStoreHelper {

    //////////////////////////////////////////////////////////////////////////////////////
    private var envReadyListener: ((isReady: Boolean) -> Unit)? = null
    /**
     * Holds the callback from createPurchaseIntent until onActivityResult delivers the checkout
     * result. Each new purchase overwrites it, and it is never cleared after being invoked.
     */
    private var purchaseListener: ((success: Boolean, message: String, result: PurchaseResultInfo?) -> Unit)? = null

    // Request codes only need to be unique within the app
    private val envReadyRequestCode by lazy { View.generateViewId() }
    /**
     * Because the values are lazy, each is fixed once per helper instance, so the code passed to
     * startResolutionForResult is the same one compared in onActivityResult.
     */
    private val purchaseRequestCode by lazy { View.generateViewId() }

    /**
     * Each Triple holds the itemList, inAppPurchaseDataList and inAppSignature entries at the same
     * index. Only obtainOwnedPurchases clears it, and continuation pages append to it.
     */
    private val ownedPurchases = mutableListOf<Triple<String, String, String>>()

    // Check whether the IAP environment is ready, starting the resolution when the user can fix it
    fun isHuaweiEnvReady(listener: (isReady: Boolean) -> Unit) {
        LoggerImpl.v("[Huawei] isHuaweiEnvReady")

        val task = Iap.getIapClient(HiveActivity.recentActivity).isEnvReady
        task.addOnSuccessListener {
            LoggerImpl.d("[Huawei] isHuaweiEnvReady - success")
            listener(true)
        }.addOnFailureListener { e ->
            if (e is IapApiException) {
                // Only the not-signed-in error with an available resolution starts the sign-in
                // screen. Every other error falls through to listener(false).
                if (e.statusCode == OrderStatusCode.ORDER_HWID_NOT_LOGIN && e.status.hasResolution()) {
                    try {
                        LoggerImpl.d("[Huawei] isHuaweiEnvReady - failure(resolution):\n ${e.status}")

                        // The listener is stored before the screen starts so onActivityResult can
                        // find it. The return skips listener(false), so the callback fires only
                        // once, after the screen closes.
                        envReadyListener = listener
                        e.status.startResolutionForResult(HiveActivity.recentActivity, envReadyRequestCode)

                        return@addOnFailureListener
                    } catch (exception: IntentSender.SendIntentException) {
                        LoggerImpl.w("[Huawei] isHuaweiEnvReady - failure(exception):\n $exception")
                    }
                }
                LoggerImpl.w("[Huawei] isHuaweiEnvReady - failed(IapApiException):\n ${e.status}")
            } else {
                LoggerImpl.w("[Huawei] isHuaweiEnvReady - failed(unknown):\n $e")
            }
            listener(false)
        }
    }

    fun obtainProductInfo(consumableProductIdList: List<String>, subscriptionProductIdList: List<String>, listener: (success: Boolean, consumableProductList: List<ProductInfo>, subscriptionProductList: List<ProductInfo>) -> Unit) {
        val consumableReq = ProductInfoReq().apply {
            priceType = IapClient.PriceType.IN_APP_CONSUMABLE
            productIds = consumableProductIdList
        }
        val subscriptionReq = ProductInfoReq().apply {
            priceType = IapClient.PriceType.IN_APP_SUBSCRIPTION
            productIds = subscriptionProductIdList
        }

        // The subscription request starts only after the consumable request has finished, whatever
        // its outcome. success is true only if both succeed, and a failed side yields an empty
        // list. For example, if consumables fail and subscriptions succeed, the result is
        // listener(false, [], subscriptions).
        internalObtainProductInfo(consumableReq) { consumableSuccess, consumableProductList ->
            internalObtainProductInfo(subscriptionReq) { subscriptionSuccess, subscriptionProductList ->
                listener(consumableSuccess && subscriptionSuccess, consumableProductList, subscriptionProductList)
            }
        }
    }

    // Obtain information about a product specified by product ID.
    private fun internalObtainProductInfo(req: ProductInfoReq, listener: (success: Boolean, productList: List<ProductInfo>) -> Unit) {
        LoggerImpl.v("[Huawei] ObtainProductInfo")

        val task = Iap.getIapClient(HiveActivity.recentActivity).obtainProductInfo(req)
        task.addOnSuccessListener { result ->
            listener(true, result.productInfoList)
        }.addOnFailureListener { e ->
            if (e is IapApiException) {
                LoggerImpl.w("[Huawei] isHuaweiEnvReady - failed(IapApiException):\n ${e.status}")
            } else {
                LoggerImpl.w("[Huawei] isHuaweiEnvReady - failed(unknown):\n $e")
            }
            // An empty list is passed instead of null, so callers can iterate without checking.
            listener(false, mutableListOf())
        }
    }

    fun createPurchaseIntent(product: ProductInfo, additionalInfo: String?, listener: (success: Boolean, message: String, result: PurchaseResultInfo?) -> Unit) {
        LoggerImpl.v("[Huawei] createPurchaseIntent")

        val req = PurchaseIntentReq().apply {
            productId = product.productId
            priceType = product.priceType
            // developerPayload is set only when additionalInfo is non-null; otherwise the request
            // keeps its default.
            additionalInfo?.let { developerPayload = it }
        }
        val task = Iap.getIapClient(HiveActivity.recentActivity).createPurchaseIntent(req)
        task.addOnSuccessListener { result ->
            // Launch the checkout screen; the result arrives in onActivityResult.
            if (result.status.hasResolution()) {
                purchaseListener = listener
                // The checkout result comes back with purchaseRequestCode, which onActivityResult
                // matches to call purchaseListener.
                result.status.startResolutionForResult(HiveActivity.recentActivity, purchaseRequestCode)
            } else {
                val s = "createPurchaseIntent success but invalid status. ${result.status}"
                LoggerImpl.w(s)
                // Without a resolution no checkout screen can be shown, so the failure is reported
                // at once with no result.
                listener(false, s, null)
            }
        }.addOnFailureListener { e ->
            val s = if (e is IapApiException) {
                "obtainOwnedPurchases - failed(IapApiException):\n ${e.status}"
            } else {
                "obtainOwnedPurchases - failed(unknown):\n $e"
            }
            LoggerImpl.w(s)
            listener(false, s, null)
        }
    }

    fun obtainOwnedPurchases(priceType: Int, listener: (success: Boolean, message: String, ownedPurchases: List<Triple<String, String, String>>) -> Unit) {
        // The list is cleared before the first page so a new query does not include results from
        // an earlier one. Continuation calls go straight to internalObtainOwnedPurchases and so
        // keep appending.
        ownedPurchases.clear()

        internalObtainOwnedPurchases(OwnedPurchasesReq().apply {
            this.priceType = priceType
        }, listener)
    }

    private fun internalObtainOwnedPurchases(req: OwnedPurchasesReq, listener: (success: Boolean, message: String, ownedPurchases: List<Triple<String, String, String>>) -> Unit) {
        LoggerImpl.v("[Huawei] obtainOwnedPurchases")

        val task = Iap.getIapClient(HiveActivity.recentActivity).obtainOwnedPurchases(req)
        task.addOnSuccessListener { result: OwnedPurchasesResult? ->
            result?.inAppPurchaseDataList?.count()?.let {
                var i = 0
                if (it > 0) {
                    do {
                        ownedPurchases.add(Triple(result.itemList[i], result.inAppPurchaseDataList[i], result.inAppSignature[i]))
                        i++
                    } while (i < it)
                }
            }

            // A null or blank continuation token marks the last page. Otherwise the same request
            // is sent again with the token, and the listener is called only once, at the end. For
            // example, pages of 3 and 2 purchases produce one callback with 5 entries.
            if (result?.continuationToken.isNullOrBlank()) {
                listener(true, "success", ownedPurchases)
            } else {
                req.continuationToken = result?.continuationToken
                internalObtainOwnedPurchases(req, listener)
            }
        }.addOnFailureListener { e ->
            val s = when (e) {
                is IapApiException -> "obtainOwnedPurchases - failed(IapApiException):\n ${e.status}"
                else -> "obtainOwnedPurchases - failed(unknown):\n $e"
            }
            LoggerImpl.w(s)
            // On failure the listener still receives any entries gathered from earlier pages.
            listener(false, s, ownedPurchases)
        }
    }

    fun consumeOwnedPurchase(purchaseToken: String, listener: (success: Boolean, message: String) -> Unit) {
        LoggerImpl.v("[Huawei] consumeOwnedPurchase")

        val task = Iap.getIapClient(HiveActivity.recentActivity).consumeOwnedPurchase(ConsumeOwnedPurchaseReq().apply {
            this.purchaseToken = purchaseToken
        })
        task.addOnSuccessListener { result ->
            if (result.returnCode == 0) {
                listener(true, "success")
            } else {
                listener(false, "consumeOwnedPurchase - failed.\n ${result.errMsg}\n ${result.status}")
            }
        }.addOnFailureListener { e ->
            val s = when (e) {
                is IapApiException -> "consumeOwnedPurchase - failed(IapApiException):\n ${e.status}"
                else -> "consumeOwnedPurchase - failed(unknown):\n $e"
            }
            LoggerImpl.w(s)
            listener(false, s)
        }
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // The request code decides which pending flow the result belongs to; any other code is
        // ignored.
        if (requestCode == envReadyRequestCode) {
            // isHuaweiEnvReady - resolution
            val returnCode = IapClientHelper.parseRespCodeFromIntent(data)
            val returnMessage = IapClientHelper.parseRespMessageFromIntent(data)
            LoggerImpl.i("isHuaweiEnvReady - resolution result: $returnCode(${returnCode == OrderStatusCode.ORDER_STATE_SUCCESS}): $returnMessage")

            // The environment listener gets true only when the sign-in screen reports
            // ORDER_STATE_SUCCESS.
            envReadyListener?.invoke(returnCode == OrderStatusCode.ORDER_STATE_SUCCESS)
        } else if (requestCode == purchaseRequestCode) {
            // purchase
            if (data != null) {
                val purchaseResult = Iap.getIapClient(HiveActivity.recentActivity).parsePurchaseResultInfoFromIntent(data)
                if (purchaseListener != null) {
                    // True is passed whenever an intent came back. The purchase outcome itself is
                    // left to the caller to read from purchaseResult.
                    purchaseListener?.invoke(true, purchaseResult.errMsg, purchaseResult)
                }
            } else {
                // resultCode is added to the message because no result intent is available to
                // parse.
                purchaseListener?.invoke(false, "purchase result data invalid.($resultCode)", null)
            }
        }
    }
}
