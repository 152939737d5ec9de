/*
 * Checks Health Connect permissions before a read and hands a finished payload on to
 * HealthConnect.postDataToTerra. checkPermsRequest throws as soon as any permission the connection
 * holds is not granted. sendData lowercases the type, e.g. "BODY" becomes "body", and tags each
 * post with a fresh random UUID.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import co.dalnorex.terra.healthconnect.HealthConnect
import java.util.Date
import java.util.UUID

/**
 * Throws when Health Connect has not granted every read permission the connection holds, so a read
 * does not go on with data missing.
 */
internal suspend fun checkPermsRequest(packageName: String, healthConnect: HealthConnect, healthConnectClient: HealthConnectClient) {
    val missing = healthConnect.permissions - healthConnectClient.permissionController.getGrantedPermissions()
    if (missing.isNotEmpty()) throw SecurityException("Health Connect permissions missing for $packageName: $missing")
}

/**
 * Pushes a payload of one data type (e.g. "BODY") to the API under a new reference.
 */
internal suspend fun sendData(devId: String, payload: String, dataType: String, permission: String, packageName: String, healthConnect: HealthConnect) {
    healthConnect.postDataToTerra(payload, dataType.lowercase(), devId, packageName, UUID.randomUUID().toString(), false)
}

/**
 * Treats the receiver as epoch milliseconds, e.g. 0L gives the epoch instant.
 */
internal fun Long.toDate(): Date = Date(this)
