// Stand-in for the Samsung Health SDK for Android (com.samsung.android.sdk.healthdata): the
// connection to the Samsung Health app. The app itself is a device program that cannot run here, so
// its data store is kept in memory in the companion below: rows per data type, the permissions the
// user has granted and the answer the user gives to the permission screen. Callers (tests, the
// example) set those; the SDK classes of this package read them.
package com.samsung.android.sdk.healthdata

import android.content.Context

class HealthDataStore(private val context: Context, private val listener: ConnectionListener) {

    interface ConnectionListener {
        fun onConnected()
        fun onConnectionFailed(error: HealthConnectionErrorResult)
        fun onDisconnected()
    }

    /**
     * Once set, this is never cleared and onDisconnected is never called, as nothing in this stub
     * disconnects; the SDK's store can be disconnected.
     */
    @Volatile
    internal var connected = false

    /** Answers at once on the caller's thread: connected, or failed when the app is missing. */
    fun connectService() {
        if (!installed) {
            listener.onConnectionFailed(
                HealthConnectionErrorResult(HealthConnectionErrorResult.PLATFORM_NOT_INSTALLED)
            )
            return
        }
        connected = true
        listener.onConnected()
    }

    internal fun checkConnected() {
        check(connected) { "The health data store is not connected" }
    }

    /** The Samsung Health app on the device. */
    companion object {
        /** Whether Samsung Health is installed; connectService fails when it is not. */
        @Volatile
        @JvmStatic
        var installed = true

        private val rows = LinkedHashMap<String, MutableList<Map<String, Any?>>>()
        private val granted = LinkedHashSet<HealthPermissionManager.PermissionKey>()

        /**
         * What the user answers on the permission screen for each requested key; by default every
         * key is allowed.
         */
        @Volatile
        @JvmStatic
        var userAllows: (HealthPermissionManager.PermissionKey) -> Boolean = { true }

        /** Adds one row (property name to value) of a data type, as the app would store it. */
        @JvmStatic
        @Synchronized
        fun insert(dataType: String, row: Map<String, Any?>) {
            rows.getOrPut(dataType) { mutableListOf() }.add(LinkedHashMap(row))
        }

        @JvmStatic
        @Synchronized
        fun rowsOf(dataType: String): List<Map<String, Any?>> = rows[dataType]?.toList() ?: emptyList()

        @JvmStatic
        @Synchronized
        fun grant(keys: Collection<HealthPermissionManager.PermissionKey>) {
            granted.addAll(keys)
        }

        @JvmStatic
        @Synchronized
        fun isGranted(key: HealthPermissionManager.PermissionKey): Boolean = key in granted

        /** Empties the store: no rows, no granted permission, app installed, user allows all. */
        @JvmStatic
        @Synchronized
        fun reset() {
            rows.clear()
            granted.clear()
            installed = true
            userAllows = { true }
        }
    }
}
