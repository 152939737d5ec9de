/*
 * Holds one body reading as nine nullable sections, each defaulting to a freshly built empty
 * instance, so a bare TerraBody() starts with no null sections.
 */
package co.dalnorex.terra.backend.models

/**
 * All sections are var, so any of them can later be replaced or set to null.
 */
data class TerraBody(
    var oxygen_data: TerraOxygenData? = TerraOxygenData(),
    var device_data: TerraDeviceData? = TerraDeviceData(),
    var measurements_data: TerraMeasurementsData? = TerraMeasurementsData(),
    var temperature_data: TerraTemperatureData? = TerraTemperatureData(),
    var hydration_data: TerraHydrationData? = TerraHydrationData(),
    var blood_pressure_data: TerraBloodPressureData? = TerraBloodPressureData(),
    var heart_data: TerraBodyHeartData? = TerraBodyHeartData(),
    var metadata: TerraBodyMetaData? = TerraBodyMetaData(),
    var glucose_data: TerraGlucoseData? = TerraGlucoseData()
)
