/*
 * Flow collector that flattens every power sample of each record into the caller's set as
 * PowerSampleS(watts, epoch millis), with the value first.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.PowerSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class PowerCollector(private val powerSeries: MutableSet<PowerSampleS>) : FlowCollector<ReadRecordsResponse<PowerRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<PowerRecord>) {
        resp.records.forEach {
            it.samples.forEach { power ->
                val ts = power.time.toEpochMilli()
                // Converts the power unit to a plain watts number before storing it.
                val w = power.power.inWatts
                powerSeries.add(PowerSampleS(w, ts))
            }
        }
    }
}
