/*
 * Describes a sensor's state and status with its serial, glucose data, latest reading and device
 * data. errorReading builds a fallback instance.
 */
package co.dalnorex.terra.fsl.models

import co.dalnorex.terra.backend.models.TerraDeviceData
import co.dalnorex.terra.backend.models.TerraGlucoseData

/**
 * The secondary constructor gives a null reading when the sample list is null, and 0.0 when it is
 * empty. For samples 100 and 120 it gives 110.0.
 */
data class FSLSensorDetails(
        val sensor_state: String,
        val status: String,
        var serial_number: String = "",
        var data: TerraGlucoseData = TerraGlucoseData(),
        var last_reading: Double? = null,
        var device_data: TerraDeviceData = TerraDeviceData(null, "Abbott", null, null, null, null, null)
) {
    // last_reading is the average of the detailed glucose samples, if any
    constructor(
            sensor_state: String,
            status: String,
            serial_number: String,
            data: TerraGlucoseData,
            device_data: TerraDeviceData
    ): this(sensor_state, status, serial_number, data, data.detailed_blood_glucose_samples?.stream()?.mapToDouble { it.glucoseValue }?.average()?.orElse(0.0), device_data)

    companion object {
        // All other fields keep their defaults: an empty serial, fresh glucose data and a null
        // reading.
        fun errorReading(): FSLSensorDetails {
            return FSLSensorDetails(
                    sensor_state = "UNKNOWN",
                    status = "error",
            )
        }
    }
}
