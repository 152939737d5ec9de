/*
 * Adds each weight record from every emitted read response to the set supplied by the caller, as
 * epoch-millisecond time and weight in kilograms. Repeated collection keeps adding to the same
 * set.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.WeightSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class WeightSeriesCollector(
    private val weightSeries: MutableSet<WeightSampleS>
): FlowCollector<ReadRecordsResponse<WeightRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<WeightRecord>) {
        resp.records.forEach {
            weightSeries.add(WeightSampleS(it.time.toEpochMilli(), it.weight.inKilograms))
        }
    }
}
