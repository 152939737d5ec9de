/*
 * Flow collector that adds one HRVSampleS per RMSSD record, with the value in milliseconds first
 * and then the record's single time in epoch millis. These records carry one reading each, not a
 * sample list.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class HrvCollector(private val hrvSeries: MutableSet<HRVSampleS>) : FlowCollector<ReadRecordsResponse<HeartRateVariabilityRmssdRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<HeartRateVariabilityRmssdRecord>) {
        resp.records.forEach {
            hrvSeries.add(HRVSampleS(it.heartRateVariabilityMillis, it.time.toEpochMilli()))
        }
    }
}
