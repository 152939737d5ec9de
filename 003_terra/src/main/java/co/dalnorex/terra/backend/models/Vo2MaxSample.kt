package co.dalnorex.terra.backend.models

/**
 * One VO2 max reading.
 */
data class Vo2MaxSample(
    var timestamp: String? = null,
    var vo2max_ml_per_min_per_kg: Double? = null
)
