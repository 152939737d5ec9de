package co.dalnorex.terra.backend.models

/**
 * One position: latitude and longitude in degrees.
 */
data class PositionSample(
    var timestamp: String? = null,
    var lat_lng_deg: List<Double>? = emptyList()
)
