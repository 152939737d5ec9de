/*
 * Adds one VO2 max sample per record of a Health Connect response to the caller-owned list,
 * keeping response order and any earlier entries.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.VO2SampleS
import kotlinx.coroutines.flow.FlowCollector

internal class Vo2MaxCollector(private val vo2MaxSeries: MutableList<VO2SampleS>) :
    FlowCollector<ReadRecordsResponse<Vo2MaxRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<Vo2MaxRecord>) {

        value.records.forEach {

            val dt = it.time.toEpochMilli()
            val vo2 = it.vo2MillilitersPerMinuteKilogram

            // The mL/min/kg value is passed before the time, unlike most samples here.
            vo2MaxSeries.add(
                VO2SampleS(
                    vo2,
                    dt
                )
            )
        }
    }
}
