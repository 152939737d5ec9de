/*
 * Builds, at construction, a read-permission set for every sample, interval and series data type
 * the health data library lists. That set is the default for checking and requesting grants
 * through the injected client. A separate check logs whether the health API is supported on the
 * device. A lazy helper splits a time range into fixed steps. The companion posts a serialized
 * payload for one data type to a webhook with a developer id header.
 */
package co.dalnorex.terra.samsung

import android.util.Log
import co.dalnorex.terra.HTTPRequestClient
import com.google.android.libraries.healthdata.HealthDataClient
import com.google.android.libraries.healthdata.HealthDataService
import com.google.android.libraries.healthdata.data.IntervalDataTypes
import com.google.android.libraries.healthdata.data.SampleDataTypes
import com.google.android.libraries.healthdata.data.SeriesDataTypes
import com.google.android.libraries.healthdata.permission.Permission
import java.time.Instant
import java.util.Date
import kotlin.sequences.Sequence
import kotlin.sequences.sequence
import kotlinx.coroutines.runBlocking

class HealthStoreManager(val healthDataStore: HealthDataClient) {

    /**
     * Filled once in init and not changed afterwards; the same set is the default for
     * requestPermission and the query in checkPermissionsAcquired.
     */
    private val permissionsRequired: MutableSet<Permission> = mutableSetOf()

    init {
        // Builds read permissions for all data types

        for (datatype in SampleDataTypes.getAllDataTypes()) {
            // access type 0: read access
            val readPermission =
                Permission.builder().setDataType(datatype).setAccessType(0).build()
            permissionsRequired.add(readPermission)
        }

        for (datatype in IntervalDataTypes.getAllDataTypes()) {
            val readPermission =
                Permission.builder().setDataType(datatype).setAccessType(0).build()
            permissionsRequired.add(readPermission)
        }

        for (datatype in SeriesDataTypes.getAllDataTypes()) {
            val readPermission =
                Permission.builder().setDataType(datatype).setAccessType(0).build()
            permissionsRequired.add(readPermission)
        }
    }

    // Gets the required permissions the user has granted
    fun checkPermissionsAcquired(): Set<Permission> {
        return healthDataStore.getGrantedPermissions(permissionsRequired).get()
    }

    // Requests the given permissions from the user
    fun requestPermission(permissions : Set<Permission> = permissionsRequired) {
        // runBlocking holds the calling thread until the block inside it completes.
        runBlocking {
            healthDataStore.requestPermissions(permissions)
        }
    }

    // Check if service exist on the user's phone
    fun checkServiceExist(): Boolean {
        if (!HealthDataService.isHealthDataApiSupported()) {
            Log.e(TAG, "Health Service Not Available")
            return false
        }
        Log.i(TAG, "Health Service Available")
        return true
    }

    // This function builds a sequence of dates at a set interval, excluding the end date
    fun strideDay(startDate: Date, endDate: Date, by: Long = 24 * 60 * 60 * 1000L): Sequence<Date> {
        // Lazy: each date is computed only when the caller iterates that far.
        return sequence {
            val startTime = startDate.time
            val endTime = endDate.time
            // Kotlin's step needs by above zero, else it throws IllegalArgumentException; if
            // startDate is after endDate nothing is yielded. Example: start 0, end 172800000 with
            // the default step gives 0, 86400000 and 172800000, and the last is dropped below, so
            // two dates come out.
            for (i in startTime..endTime step by) {
                if (i < endTime) {
                    yield(Date.from(Instant.ofEpochMilli(i)))
                }
            }
        }
    }

    // A companion object with post data
    companion object {
        const val TAG = "HealthStoreManager"

        // Sends the health data to the server
        fun postData(
            data: String,
            dataType: String,
            uniqueId: String,
            devId: String
        ) {
            // dataType becomes a path segment and uniqueId the resource_user_id query value, both
            // inserted as-is; data is the request body and devId goes in the dev-id header.
            HTTPRequestClient.Builder().setUrl("https://api.healthsync.example/v2/hooks/samsung/$dataType/push?resource_user_id=$uniqueId").setHeaders(
                hashMapOf("dev-id" to devId)
            ).method("POST").withOutput(data).build().executeRequest()
        }
    }
}
