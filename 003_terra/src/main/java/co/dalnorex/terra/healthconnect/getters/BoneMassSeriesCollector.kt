/*
 * Adds each bone mass record from every emitted read response to the set passed in. It pairs the
 * epoch-millisecond time with the mass in kilograms, whatever unit the record was written in.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BoneMassSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class BoneMassSeriesCollector(
    private val boneMassSeries: MutableSet<BoneMassSampleS>
): FlowCollector<ReadRecordsResponse<BoneMassRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<BoneMassRecord>) {
        resp.records.forEach {
            boneMassSeries.add(BoneMassSampleS(it.time.toEpochMilli(), it.mass.inKilograms))
        }
    }
}
