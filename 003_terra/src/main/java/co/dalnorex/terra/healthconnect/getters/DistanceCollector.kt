/*
 * Flow collector that adds one DistanceSampleS per record, timestamp first. Each sample is stamped
 * with the record's start time in epoch millis and carries the whole record's distance in meters.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.DistanceSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class DistanceCollector(private val distanceSeries: MutableSet<DistanceSampleS>) : FlowCollector<ReadRecordsResponse<DistanceRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<DistanceRecord>) {
        resp.records.forEach {
            distanceSeries.add(DistanceSampleS(it.startTime.toEpochMilli(), it.distance.inMeters))
        }
    }
}
