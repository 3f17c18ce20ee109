/*
 * Stand-in for HMS Core's Status (com.huawei.hms.support.api.client), which no registry here
 * serves: a status code and message, and the HMS Core screen that resolves it, started for result.
 */
package com.huawei.hms.support.api.client

import android.app.Activity
import android.content.Intent

class Status(val statusCode: Int, val statusMessage: String? = null, private val resolution: Intent? = null) {

    fun hasResolution() = resolution != null

    fun startResolutionForResult(activity: Activity, requestCode: Int) =
        activity.startActivityForResult(resolution, requestCode)

    override fun toString() = "Status{statusCode=$statusCode, statusMessage=$statusMessage}"
}
