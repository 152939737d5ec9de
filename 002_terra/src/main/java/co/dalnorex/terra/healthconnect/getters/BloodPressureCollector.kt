/*
 * Appends one sample per blood pressure record of a Health Connect response to the caller-owned
 * list, keeping the response order and any existing entries.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BloodPressureSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class BloodPressureCollector(private val bloodPressureSeries: MutableList<BloodPressureSampleS>) :
    FlowCollector<ReadRecordsResponse<BloodPressureRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<BloodPressureRecord>) {

        value.records.forEach {

            val dt = it.time.toEpochMilli()
            // Both pressures are read in mmHg, so a 120/80 reading becomes 120.0 and 80.0, passed
            // systolic before diastolic.
            val systolic = it.systolic.inMillimetersOfMercury
            val diastolic = it.diastolic.inMillimetersOfMercury

            bloodPressureSeries.add(
                BloodPressureSampleS(
                    dt,
                    systolic,
                    diastolic)
            )
        }
    }
}
