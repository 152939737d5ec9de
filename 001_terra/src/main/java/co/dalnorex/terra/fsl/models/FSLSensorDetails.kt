/*
 * Pairs a sensor's state and status strings with its serial and glucose data.
 */
package co.dalnorex.terra.fsl.models

import co.dalnorex.terra.backend.models.TerraGlucoseData

data class FSLSensorDetails(
    val sensor_state: String,
    val status: String,
    var serial_number: String = "",
    var data: TerraGlucoseData = TerraGlucoseData()
)
