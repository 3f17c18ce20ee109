/*
 * Stand-in for the HMS IAP SDK's client (com.huawei.hms.iap), which no registry here serves: only
 * the members HuaweiStoreHelper calls. It answers as HMS Core would for a signed-in user who has
 * paid nothing: the environment is ready, one product per requested id, a checkout screen to start
 * (HMS Core's, not rebuilt: its answer is the activity result the host forwards), nothing owned.
 */
package com.huawei.hms.iap

import android.app.Activity
import android.content.Intent
import com.huawei.hmf.tasks.Task
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.iap.util.IapClientHelper
import com.huawei.hms.support.api.client.Status

object Iap {
    @JvmStatic
    fun getIapClient(activity: Activity) = IapClient()
}

class IapClient internal constructor() {

    val isEnvReady: Task<Unit>
        get() = Task(Unit)

    fun obtainProductInfo(req: ProductInfoReq) =
        Task(ProductInfoResult(req.productIds.map { ProductInfo(it, req.priceType) }))

    fun createPurchaseIntent(req: PurchaseIntentReq): Task<PurchaseIntentResult> {
        val checkout = Intent("com.huawei.hms.iap.action.CHECKOUT").putExtra("productId", req.productId)
        return Task(PurchaseIntentResult(Status(OrderStatusCode.ORDER_STATE_SUCCESS, "checkout", checkout)))
    }

    fun obtainOwnedPurchases(req: OwnedPurchasesReq) = Task(OwnedPurchasesResult(listOf(), listOf(), listOf(), null))

    fun consumeOwnedPurchase(req: ConsumeOwnedPurchaseReq) = Task<ConsumeOwnedPurchaseResult>(
        null, IapApiException(Status(OrderStatusCode.ORDER_PRODUCT_NOT_OWNED, "product not owned"))
    )

    fun parsePurchaseResultInfoFromIntent(data: Intent) = PurchaseResultInfo(
        IapClientHelper.parseRespCodeFromIntent(data),
        IapClientHelper.parseRespMessageFromIntent(data),
        data.getStringExtra("inAppPurchaseData"),
        data.getStringExtra("inAppDataSignature")
    )

    object PriceType {
        const val IN_APP_CONSUMABLE = 0
        const val IN_APP_SUBSCRIPTION = 2
    }
}

class IapApiException(val status: Status) : Exception(status.statusMessage) {
    val statusCode get() = status.statusCode
}
