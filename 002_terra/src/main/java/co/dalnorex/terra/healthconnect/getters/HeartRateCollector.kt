/*
 * Flattens a heart rate response: every sample inside each record, not each record, becomes one
 * entry in the caller's list.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.HRSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class HeartRateCollector(private val hrSeries: MutableList<HRSampleS>) :
    FlowCollector<ReadRecordsResponse<HeartRateRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<HeartRateRecord>) {

        value.records.forEach { hrR ->
            hrR.samples.forEach { hr ->
                hrSeries.add(
                    HRSampleS(
                        hr.beatsPerMinute,
                        hr.time.toEpochMilli()
                    )
                )
            }
        }
    }
}
