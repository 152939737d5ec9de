package co.dalnorex.terra.backend.models

/**
 * Samples default to an empty set rather than null.
 */
data class TerraTemperatureData(
    var body_temperature_celsius: Set<TemperatureSample>? = emptySet()
)
