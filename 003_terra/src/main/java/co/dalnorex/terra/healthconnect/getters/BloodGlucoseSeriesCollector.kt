/*
 * Collects each page of Health Connect blood glucose records that a flow emits into a set owned by
 * the caller. Each record becomes a sample holding its epoch-millisecond time and its level in
 * millimoles per liter.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BloodGlucoseSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class BloodGlucoseSeriesCollector(
    private val bloodGlucoseSeries: MutableSet<BloodGlucoseSampleS>
): FlowCollector<ReadRecordsResponse<BloodGlucoseRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<BloodGlucoseRecord>) {
        resp.records.forEach {
            bloodGlucoseSeries.add(BloodGlucoseSampleS(it.time.toEpochMilli(), it.level.inMillimolesPerLiter))
        }
    }
}
