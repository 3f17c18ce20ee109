/*
 * The library's example, the host's part: a HiveActivity that creates both store helpers and
 * forwards its lifecycle to them. Compiled with the tests, not packaged.
 */
package com.galvivo.example

import android.content.Intent
import com.galvivo.HiveActivity
import com.galvivo.iapv4.google.PlayStoreHelper
import com.galvivo.iapv4.huawei.HuaweiStoreHelper

class ExampleActivity : HiveActivity() {

    /** Set by the game: what it does when purchases change outside a purchase flow (it queries them again). */
    var onPurchasesUpdated: () -> Unit = {}

    val playStoreHelper = PlayStoreHelper(this) { onPurchasesUpdated() }
    internal val huaweiStoreHelper = HuaweiStoreHelper()

    override fun onResume() {
        super.onResume()
        playStoreHelper.onResume()
    }

    override fun onPause() {
        playStoreHelper.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        playStoreHelper.onDestroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        huaweiStoreHelper.onActivityResult(this, requestCode, resultCode, data)
    }
}
