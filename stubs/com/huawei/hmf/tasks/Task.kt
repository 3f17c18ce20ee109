/*
 * Stand-in for HMS Core's task (com.huawei.hmf.tasks), which no registry here serves: a task is
 * complete when it is returned, so each listener is called as soon as it is added.
 */
package com.huawei.hmf.tasks

class Task<TResult>(private val result: TResult?, private val exception: Exception? = null) {

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<TResult>): Task<TResult> {
        if (exception == null) listener.onSuccess(result as TResult)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        exception?.let(listener::onFailure)
        return this
    }
}

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
