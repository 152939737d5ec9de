/*
 * Turns each basal metabolic rate record in every emitted read response into a sample of
 * epoch-millisecond time and kilocalories per day. The sample goes into the set supplied at
 * construction.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BMRSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class BmrSeriesCollector(
    private val bmrSeries: MutableSet<BMRSampleS>
): FlowCollector<ReadRecordsResponse<BasalMetabolicRateRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<BasalMetabolicRateRecord>) {
        resp.records.forEach {
            bmrSeries.add(BMRSampleS(it.time.toEpochMilli(), it.basalMetabolicRate.inKilocaloriesPerDay))
        }
    }
}
