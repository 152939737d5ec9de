package co.dalnorex.terra.backend.models

/**
 * One elevation reading; the value comes first.
 */
data class ElevationSample(
    var elevation_meters: Double? = null,
    var timestamp: String? = null
)
