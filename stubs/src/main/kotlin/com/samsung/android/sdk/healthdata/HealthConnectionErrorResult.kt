// Stand-in for the Samsung Health SDK for Android (com.samsung.android.sdk.healthdata): the error a
// failed connection to the Samsung Health app reports.
package com.samsung.android.sdk.healthdata

/**
 * Only the code is carried; unlike the SDK's result, nothing here offers hasResolution or resolve.
 */
class HealthConnectionErrorResult(val errorCode: Int) {
    companion object {
        const val PLATFORM_NOT_INSTALLED = 2
    }
}
