/*
 * Stores each RMSSD heart rate variability record from every emitted read response in the shared
 * set.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class HrvSeriesCollector(
    private val hrvSeries: MutableSet<HRVSampleS>
): FlowCollector<ReadRecordsResponse<HeartRateVariabilityRmssdRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<HeartRateVariabilityRmssdRecord>) {
        resp.records.forEach {
            // The value in milliseconds comes before the epoch-millisecond time, unlike most
            // collectors in this package.
            hrvSeries.add(HRVSampleS(it.heartRateVariabilityMillis, it.time.toEpochMilli()))
        }
    }


}
