/*
 * Stand-in for the HMS IAP SDK's IapClientHelper (com.huawei.hms.iap.util), which no registry here
 * serves: reads the return code and message that an HMS Core screen puts in its result intent.
 */
package com.huawei.hms.iap.util

import android.content.Intent
import com.huawei.hms.iap.entity.OrderStatusCode

object IapClientHelper {
    fun parseRespCodeFromIntent(data: Intent?) =
        data?.getIntExtra("returnCode", OrderStatusCode.ORDER_STATE_FAILED) ?: OrderStatusCode.ORDER_STATE_FAILED

    fun parseRespMessageFromIntent(data: Intent?) = data?.getStringExtra("errMsg").orEmpty()
}
