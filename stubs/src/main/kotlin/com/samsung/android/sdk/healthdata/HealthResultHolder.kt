// Stand-in for the Samsung Health SDK for Android (com.samsung.android.sdk.healthdata): the pending
// result of a request. The in-memory store answers at once, so the result is ready when made.
package com.samsung.android.sdk.healthdata

/**
 * Only await is offered; unlike the SDK's holder, no result listener can be set and nothing can be
 * cancelled.
 */
interface HealthResultHolder<T> {
    fun await(): T
}

internal class ReadyResult<T>(private val result: T) : HealthResultHolder<T> {
    override fun await(): T = result
}
