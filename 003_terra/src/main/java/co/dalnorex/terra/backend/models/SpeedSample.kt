package co.dalnorex.terra.backend.models

/**
 * One speed reading.
 */
data class SpeedSample(
    var timestamp: String? = null,
    var speed_meters_per_second: Double? = null
)
