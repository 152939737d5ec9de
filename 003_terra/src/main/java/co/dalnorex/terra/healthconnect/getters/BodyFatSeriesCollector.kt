/*
 * Gathers the body fat records from each emitted read response into the given set. Each sample
 * stores the epoch-millisecond time and the raw percentage value, for example 21.5 for 21.5
 * percent.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BodyFatSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class BodyFatSeriesCollector(
    private val bodyFatSeries: MutableSet<BodyFatSampleS>
): FlowCollector<ReadRecordsResponse<BodyFatRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<BodyFatRecord>) {
        resp.records.forEach {
            bodyFatSeries.add(BodyFatSampleS(it.time.toEpochMilli(), it.percentage.value))
        }
    }
}
