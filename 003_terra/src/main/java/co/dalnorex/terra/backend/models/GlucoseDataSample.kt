package co.dalnorex.terra.backend.models

/**
 * One blood-glucose reading, in mg/dL.
 */
data class GlucoseDataSample(
    var timestamp: String? = null,
    var glucoseValue: Double = 0.0
)
