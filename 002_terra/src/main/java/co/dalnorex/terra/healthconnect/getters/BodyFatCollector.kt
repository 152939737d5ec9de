/*
 * Adds one body fat sample per record of a Health Connect response to the caller's list, in
 * response order, after whatever the list already holds.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BodyFatSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class BodyFatCollector(private val bodyFatSeries: MutableList<BodyFatSampleS>) :
    FlowCollector<ReadRecordsResponse<BodyFatRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<BodyFatRecord>) {

        value.records.forEach {

            val dt = it.time.toEpochMilli()
            // The Percentage's plain number is kept with no scaling.
            val bf = it.percentage.value

            bodyFatSeries.add(
                BodyFatSampleS(
                    dt,
                    bf)
            )
        }
    }
}
