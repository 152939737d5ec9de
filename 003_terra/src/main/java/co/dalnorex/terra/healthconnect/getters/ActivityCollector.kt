/*
 * Handles each response of exercise-session records from a Health Connect read by passing every
 * record, with its start and end time and the source filter, to Activity.extractActivityData.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.ActivityData
import kotlinx.coroutines.flow.FlowCollector

internal class ActivityCollector (
    private val activity: Activity,
    private val dataOrigin: Set<DataOrigin>,
    private val activities: MutableSet<ActivityData>
): FlowCollector<ReadRecordsResponse<ExerciseSessionRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<ExerciseSessionRecord>) {
        // Extract each session one at a time, waiting for each extraction to finish
        for (record in resp.records) {
            val deferred = activity.extractActivityData(
                dataOrigin,
                record.startTime,
                record.endTime,
                record
            ) {
                // Results go into the caller's shared set; an element equal to one already present
                // is not added again.
                activities.add(it)
            }
            deferred.join()
        }
    }
}
