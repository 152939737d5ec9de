/*
 * Flow collector that flattens every sample of each cadence record into the caller's set as
 * CadenceSampleS(rpm, epoch millis). The rate comes first here, while distance, elevation and
 * speed samples take the timestamp first.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.CadenceSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class CadenceCollector(private val cadenceSeries: MutableSet<CadenceSampleS>) : FlowCollector<ReadRecordsResponse<CyclingPedalingCadenceRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<CyclingPedalingCadenceRecord>) {
        resp.records.forEach {
            it.samples.forEach { cad ->
                val ts = cad.time.toEpochMilli()
                val rpm = cad.revolutionsPerMinute
                cadenceSeries.add(CadenceSampleS(rpm, ts))
            }
        }
    }
}
