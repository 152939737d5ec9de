/*
 * Flow collector that flattens every speed sample of each record into the caller's set. Unlike
 * heart rate, cadence and power, it passes the epoch-millis timestamp first, then the speed in
 * meters per second.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.SpeedSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class SpeedCollector(private val speedSeries: MutableSet<SpeedSampleS>) : FlowCollector<ReadRecordsResponse<SpeedRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<SpeedRecord>) {
        resp.records.forEach {
            it.samples.forEach { speed ->
                speedSeries.add(SpeedSampleS(speed.time.toEpochMilli(), speed.speed.inMetersPerSecond))
            }
        }
    }
}
