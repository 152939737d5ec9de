/*
 * Adds every blood pressure record of each emitted read response to a shared set. Each sample
 * holds the epoch-millisecond time, then the systolic pressure, then the diastolic pressure, both
 * in millimeters of mercury.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BloodPressureSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class BloodPressureSeriesCollector(
    private val bloodPressureSeries: MutableSet<BloodPressureSampleS>
): FlowCollector<ReadRecordsResponse<BloodPressureRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<BloodPressureRecord>) {
        // A response with no records leaves the set unchanged.
        resp.records.forEach {
            bloodPressureSeries.add(BloodPressureSampleS(it.time.toEpochMilli(), it.systolic.inMillimetersOfMercury, it.diastolic.inMillimetersOfMercury))
        }
    }

}
