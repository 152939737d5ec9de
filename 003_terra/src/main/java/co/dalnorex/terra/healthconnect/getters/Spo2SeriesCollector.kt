/*
 * Collects the oxygen saturation records from each emitted read response into the shared set.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import kotlinx.coroutines.flow.FlowCollector

internal class Spo2SeriesCollector(
    private val oxygenSatSeries: MutableSet<Spo2SampleS>
):FlowCollector<ReadRecordsResponse<OxygenSaturationRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<OxygenSaturationRecord>) {
        resp.records.forEach {
            // The percentage value, on a 0 to 100 scale, is passed before the epoch-millisecond
            // time.
            oxygenSatSeries.add(Spo2SampleS(it.percentage.value, it.time.toEpochMilli()))
        }
    }
}
