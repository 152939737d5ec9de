/*
 * Feeds every body temperature record from each emitted read response into the shared set as
 * epoch-millisecond time plus temperature in degrees Celsius. Readings recorded in Fahrenheit
 * arrive already converted.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BodyTemperatureS
import kotlinx.coroutines.flow.FlowCollector

internal class BodyTemperatureSeriesCollector(
    private val bodyTempSeries: MutableSet<BodyTemperatureS>
): FlowCollector<ReadRecordsResponse<BodyTemperatureRecord>> {
    override suspend fun emit(resp: ReadRecordsResponse<BodyTemperatureRecord>) {
        resp.records.forEach {
            bodyTempSeries.add(BodyTemperatureS(it.time.toEpochMilli(), it.temperature.inCelsius))
        }
    }
}
