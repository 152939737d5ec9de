package co.dalnorex.terra.backend.models

/**
 * One distance reading.
 */
data class DistanceSample(
    var timestamp: String? = null,
    var distance_meters: Double? = null
)
