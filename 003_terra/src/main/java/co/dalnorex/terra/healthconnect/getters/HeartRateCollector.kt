/*
 * Flow collector that flattens every heart rate sample of each record into the caller's set as
 * HRSampleS(bpm, epoch millis), with the rate first.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.HRSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class HeartRateCollector(private val heartRateSeries: MutableSet<HRSampleS>) : FlowCollector<ReadRecordsResponse<HeartRateRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<HeartRateRecord>) {
        resp.records.forEach {
            it.samples.forEach { hr ->
                val ts = hr.time.toEpochMilli()
                val bpm = hr.beatsPerMinute
                heartRateSeries.add(HRSampleS(bpm, ts))
            }
        }
    }
}
