/*
 * Appends one oxygen saturation sample per record of a Health Connect response to the caller's
 * list, in response order.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import kotlinx.coroutines.flow.FlowCollector

internal class Spo2Collector(private val oxygenSatSeries: MutableList<Spo2SampleS>) :
    FlowCollector<ReadRecordsResponse<OxygenSaturationRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<OxygenSaturationRecord>) {

        value.records.forEach {

            val dt = it.time.toEpochMilli()
            val spo2 = it.percentage.value

            // Percentage goes before time, the reverse of the weight and height samples; the
            // number is kept as stored, with no scaling.
            oxygenSatSeries.add(
                Spo2SampleS(
                    spo2,
                    dt
                )
            )
        }
    }
}
