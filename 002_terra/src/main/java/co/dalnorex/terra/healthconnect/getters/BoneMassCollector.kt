/*
 * Appends each bone mass record of a Health Connect response to the caller's list as epoch
 * milliseconds and kilograms, in response order.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BoneMassSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class BoneMassCollector(private val boneMassSeries: MutableList<BoneMassSampleS>) :
    FlowCollector<ReadRecordsResponse<BoneMassRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<BoneMassRecord>) {

        value.records.forEach {

            val dt = it.time.toEpochMilli()
            // Any stored unit is converted, so 6.6 pounds becomes about 2.99 kg.
            val mass = it.mass.inKilograms

            boneMassSeries.add(
                BoneMassSampleS(
                    dt,
                    mass)
            )
        }
    }
}
