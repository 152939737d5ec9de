/*
 * Adds every height record from each emitted read response to the set provided, as
 * epoch-millisecond time and height in meters. The set's equality decides whether a repeated
 * sample is kept.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.HeightSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class HeightSeriesCollector(
    private val heightSeries: MutableSet<HeightSampleS>
): FlowCollector<ReadRecordsResponse<HeightRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<HeightRecord>) {
        resp.records.forEach {
            heightSeries.add(HeightSampleS(it.time.toEpochMilli(), it.height.inMeters))
        }
    }
}
