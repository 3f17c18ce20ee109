/*
 * Stand-in for the HMS IAP SDK's requests, results and status codes (com.huawei.hms.iap.entity),
 * which no registry here serves: only the fields HuaweiStoreHelper reads or sets.
 */
package com.huawei.hms.iap.entity

import com.huawei.hms.support.api.client.Status

/**
 * Status codes, requests filled in by setting fields, and results fixed when built; ProductInfo
 * here holds only an id and price type, while HMS Core's also gives price and name.
 */
object OrderStatusCode {
    const val ORDER_STATE_FAILED = -1
    const val ORDER_STATE_SUCCESS = 0
    const val ORDER_HWID_NOT_LOGIN = 60050
    const val ORDER_PRODUCT_NOT_OWNED = 60052
}

class ProductInfoReq {
    var priceType = 0
    var productIds: List<String> = listOf()
}

class PurchaseIntentReq {
    var productId: String? = null
    var priceType = 0
    var developerPayload: String? = null
}

class OwnedPurchasesReq {
    var priceType = 0
    var continuationToken: String? = null
}

class ConsumeOwnedPurchaseReq {
    var purchaseToken: String? = null
}

class ProductInfo(val productId: String, val priceType: Int)

class ProductInfoResult(val productInfoList: List<ProductInfo>)

class PurchaseIntentResult(val status: Status)

class OwnedPurchasesResult(
    val itemList: List<String>,
    val inAppPurchaseDataList: List<String>,
    val inAppSignature: List<String>,
    val continuationToken: String?
)

class ConsumeOwnedPurchaseResult(val returnCode: Int, val errMsg: String?, val status: Status)

class PurchaseResultInfo(val returnCode: Int, val errMsg: String, val inAppPurchaseData: String?, val inAppDataSignature: String?)
