/*
 * Turns every lean body mass record of each emitted read response into a sample of
 * epoch-millisecond time and kilograms. The sample is added to the set given at construction.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.LeanBodySampleS
import kotlinx.coroutines.flow.FlowCollector

internal class LeanBodySeriesCollector(
    private val leanBodySeries: MutableSet<LeanBodySampleS>
): FlowCollector<ReadRecordsResponse<LeanBodyMassRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<LeanBodyMassRecord>) {
        resp.records.forEach {
            leanBodySeries.add(LeanBodySampleS(it.time.toEpochMilli(), it.mass.inKilograms))
        }
    }
}
