/*
 * Copies each basal metabolic rate record of a Health Connect response into the caller's list as a
 * time and a kcal/day value, appending after existing entries in response order.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BMRSampleS
import kotlinx.coroutines.flow.FlowCollector

internal class BmrCollector(private val bmrSeries: MutableList<BMRSampleS>) :
    FlowCollector<ReadRecordsResponse<BasalMetabolicRateRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<BasalMetabolicRateRecord>) {

        value.records.forEach {
            // Time goes first, as UTC epoch milliseconds.
            bmrSeries.add(
                BMRSampleS(
                    it.time.toEpochMilli(),
                    it.basalMetabolicRate.inKilocaloriesPerDay
                )
            )
        }
    }
}
