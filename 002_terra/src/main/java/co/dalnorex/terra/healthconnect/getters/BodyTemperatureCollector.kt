/*
 * Converts each body temperature record of a Health Connect response into a time and Celsius pair
 * and appends it to the caller-owned list.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BodyTemperatureS
import kotlinx.coroutines.flow.FlowCollector

internal class BodyTemperatureCollector(private val bodyTempSeries: MutableList<BodyTemperatureS>) :
    FlowCollector<ReadRecordsResponse<BodyTemperatureRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<BodyTemperatureRecord>) {

        value.records.forEach {

            val dt = it.time.toEpochMilli()
            // Readings are normalized to Celsius, so a record of 98.6 °F is stored as 37.0.
            val temp = it.temperature.inCelsius

            bodyTempSeries.add(
                BodyTemperatureS(
                    dt,
                    temp)
            )
        }
    }
}
