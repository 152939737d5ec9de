package co.dalnorex.terra.backend.models

/**
 * One blood-oxygen reading, in percent.
 */
data class OxygenSaturationSample(
    var saturation_percentage: Double? = null,
    var timestamp: String? = null
)
