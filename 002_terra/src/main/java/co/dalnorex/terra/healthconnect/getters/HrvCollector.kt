/*
 * Appends one HRV sample per record of a Health Connect RMSSD response to the caller's list,
 * keeping response order and existing entries.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class HrvCollector(private val hrvSeries: MutableList<HRVSampleS>) :
    FlowCollector<ReadRecordsResponse<HeartRateVariabilityRmssdRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<HeartRateVariabilityRmssdRecord>) {

        value.records.forEach {

            val dt = it.time.toEpochMilli()
            val hrv = it.heartRateVariabilityMillis

            // Value goes before time for this sample type, the reverse of most others.
            hrvSeries.add(
                HRVSampleS(
                    hrv,
                    dt)
            )
        }
    }
}
