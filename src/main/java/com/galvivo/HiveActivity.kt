/*
 * Base activity of the SDK's host: records itself as recentActivity when created and when resumed,
 * so SDK parts that need an activity (HuaweiStoreHelper) use the one in front.
 */
package com.galvivo

import android.app.Activity
import android.os.Bundle

open class HiveActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recentActivity = this
    }

    override fun onResume() {
        super.onResume()
        recentActivity = this
    }

    companion object {
        lateinit var recentActivity: Activity
            private set
    }
}
