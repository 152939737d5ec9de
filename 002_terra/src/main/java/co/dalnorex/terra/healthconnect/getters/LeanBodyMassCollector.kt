/*
 * Copies each lean body mass record of a Health Connect response into the caller's list as epoch
 * milliseconds and kilograms, after any existing entries.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.LeanBodySampleS
import kotlinx.coroutines.flow.FlowCollector

internal class LeanBodyMassCollector(private val leanBodySeries: MutableList<LeanBodySampleS>) :
    FlowCollector<ReadRecordsResponse<LeanBodyMassRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<LeanBodyMassRecord>) {

        value.records.forEach {

            val dt = it.time.toEpochMilli()
            // Kilograms regardless of stored unit, so 150 lb arrives as about 68.04.
            val mass = it.mass.inKilograms

            leanBodySeries.add(
                LeanBodySampleS(
                    dt,
                    mass)
            )
        }
    }
}
