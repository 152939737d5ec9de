/*
 * Flattens heart rate records into single samples: every sample inside each record of an emitted
 * response becomes one entry in the set.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.HRSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class HeartRateSeriesCollector(
    private val hrSeries: MutableSet<HRSampleS>
): FlowCollector<ReadRecordsResponse<HeartRateRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<HeartRateRecord>) {
        resp.records.forEach {
            // Each entry takes the sample's own time, not the record's span, and passes beats per
            // minute before the time.
            it.samples.forEach { hr ->
                hrSeries.add(HRSampleS(hr.beatsPerMinute, hr.time.toEpochMilli()))
            }
        }
    }
}
