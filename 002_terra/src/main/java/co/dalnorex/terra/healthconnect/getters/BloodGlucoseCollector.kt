/*
 * Turns one Health Connect blood glucose response into samples: every record is appended to the
 * caller's list in response order, and anything already in the list is kept.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BloodGlucoseSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class BloodGlucoseCollector(private val bloodGlucoseSeries: MutableList<BloodGlucoseSampleS>) :
    FlowCollector<ReadRecordsResponse<BloodGlucoseRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<BloodGlucoseRecord>) {

        value.records.forEach {

            val dt = it.time.toEpochMilli()
            // Level is converted to mmol/L, so a reading stored as 100 mg/dL arrives as roughly
            // 5.5.
            val level = it.level.inMillimolesPerLiter

            bloodGlucoseSeries.add(
                BloodGlucoseSampleS(
                    dt,
                    level)
            )
        }
    }
}
