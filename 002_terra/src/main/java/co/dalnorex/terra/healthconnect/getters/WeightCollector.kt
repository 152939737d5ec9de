/*
 * Turns each weight record of a Health Connect response into a time and kilogram pair, appended to
 * the caller's list in response order.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.WeightSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class WeightCollector(private val weightSeries: MutableList<WeightSampleS>) :
    FlowCollector<ReadRecordsResponse<WeightRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<WeightRecord>) {

        value.records.forEach {

            val dt = it.time.toEpochMilli()
            // Stored pounds are converted, so 150 lb arrives as about 68.04.
            val wt = it.weight.inKilograms

            weightSeries.add(
                WeightSampleS(
                    dt,
                    wt)
            )
        }
    }
}
