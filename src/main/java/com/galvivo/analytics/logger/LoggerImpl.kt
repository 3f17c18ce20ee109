/*
 * The SDK's logger: each call writes one message to the Android log at its level, under one tag.
 * iL and iR are info-level lines, written as the callers pair them.
 */
package com.galvivo.analytics.logger

import android.util.Log

object LoggerImpl {

    private const val TAG = "Hive"

    fun v(message: String) {
        Log.v(TAG, message)
    }

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun iL(message: String) = i(message)

    fun iR(message: String) = i(message)
}
