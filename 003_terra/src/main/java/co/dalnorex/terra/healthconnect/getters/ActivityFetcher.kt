/*
 * Reads the exercise sessions one package wrote to Health Connect between two epoch-millisecond
 * bounds, turns them into ActivityData through ActivityCollector, and serializes the collected set
 * to JSON with Gson. The result is then either posted along with a fresh UUID, which goes to the
 * callback, or handed to the callback as the JSON string itself.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.ActivityData
import java.time.Instant
import java.util.LinkedHashSet
import java.util.UUID
import kotlinx.coroutines.runBlocking

internal class ActivityFetcher (
    private val activity: Activity,
    private val packageName: String,
    private val startDate: Long,
    private val endDate: Long,
    private val toWebhook: Boolean,
    private val triggeredByScheduler: Boolean,
    private val callback: (Boolean, String?, TerraError?) -> Unit
) {
    operator fun invoke() {
        // read healthconnect activity data
        val dataOrigin = setOf(DataOrigin(packageName))
        // The same single-origin set filters this read and is passed to the collector, so
        // extraction works against the same source app.
        val readRecordRequest = ReadRecordsRequest(
            ExerciseSessionRecord::class,
            TimeRangeFilter.between(
                Instant.ofEpochMilli(startDate),
                Instant.ofEpochMilli(endDate)
            ),
            dataOriginFilter = dataOrigin
        )
        // Insertion order is kept, so the JSON lists activities in the order they were extracted.
        val activityData: MutableSet<ActivityData> = LinkedHashSet()

        // Blocks the calling thread until every response is collected, so activityData is complete
        // before it is serialized below.
        runBlocking {
            HealthConnect.readRecordsIfPermissionsIncluded(activity.healthConnectClient, readRecordRequest).collect(
                ActivityCollector(activity, dataOrigin, activityData)
            )
        }

        val converted = activity.gson.toJson(activityData)

        if (toWebhook) {
            // Post to server and return the payload reference UUID
            val uuid = UUID.randomUUID().toString()
            activity.healthConnect.postDataToTerra(
                converted,
                "activity",
                activity.devId,
                packageName,
                uuid,
                triggeredByScheduler
            )

            callback(
                true,
                uuid,
                null
            )
        } else {
            // Return the data in a string form
            callback(
                true,
                converted,
                null
            )
        }
    }
}
