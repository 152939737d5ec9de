package co.dalnorex.terra.backend.models

/**
 * One power reading; the value comes first.
 */
data class PowerSample(
    var value: Double? = null,
    var timestamp: String? = null
)
