package co.dalnorex.terra.backend.models

/**
 * One cadence reading; the value comes first.
 */
data class CadenceSample(
    var cadence_rpm: Double? = null,
    var timestamp: String? = null
)
