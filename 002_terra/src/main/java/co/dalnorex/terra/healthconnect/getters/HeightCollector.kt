/*
 * Turns each height record of a Health Connect response into a time and metres pair, appended to
 * the caller-owned list in response order.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.HeightSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class HeightCollector(private val heightSeries: MutableList<HeightSampleS>) :
    FlowCollector<ReadRecordsResponse<HeightRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<HeightRecord>) {

        value.records.forEach {

            val dt = it.time.toEpochMilli()
            // A height stored as 180 cm arrives as 1.8.
            val ht = it.height.inMeters

            heightSeries.add(
                HeightSampleS(
                    dt,
                    ht)
            )
        }
    }
}
