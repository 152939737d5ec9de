// Stand-in for the Samsung Health SDK for Android (com.samsung.android.sdk.healthdata): the user's
// data permissions, kept by the in-memory Samsung Health app (HealthDataStore's companion). A request
// shows no screen here: each key gets the answer HealthDataStore.userAllows gives, and allowed keys
// are granted.
package com.samsung.android.sdk.healthdata

import android.app.Activity

class HealthPermissionManager(private val store: HealthDataStore) {

    enum class PermissionType { READ }

    data class PermissionKey(val dataType: String, val permissionType: PermissionType)

    class PermissionResult internal constructor(val resultMap: Map<PermissionKey, Boolean>)

    fun isPermissionAcquired(keys: Set<PermissionKey>): Map<PermissionKey, Boolean> {
        store.checkConnected()
        return keys.associateWith { HealthDataStore.isGranted(it) }
    }

    fun requestPermissions(keys: Set<PermissionKey>, activity: Activity?): HealthResultHolder<PermissionResult> {
        store.checkConnected()
        val answers = keys.associateWith { HealthDataStore.isGranted(it) || HealthDataStore.userAllows(it) }
        HealthDataStore.grant(answers.filterValues { it }.keys)
        return ReadyResult(PermissionResult(answers))
    }
}
