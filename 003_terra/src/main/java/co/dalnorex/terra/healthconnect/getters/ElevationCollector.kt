/*
 * Flow collector that adds one ElevationSampleS per elevation-gained record, timestamp first. It
 * uses the record's start time in epoch millis and the record's total gain in meters, so a record
 * gives a single point, not a series.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.ElevationSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class ElevationCollector(private val elevationSeries: MutableSet<ElevationSampleS>) : FlowCollector<ReadRecordsResponse<ElevationGainedRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<ElevationGainedRecord>) {
        resp.records.forEach {
            elevationSeries.add(ElevationSampleS(it.startTime.toEpochMilli(), it.elevation.inMeters))
        }
    }
}
