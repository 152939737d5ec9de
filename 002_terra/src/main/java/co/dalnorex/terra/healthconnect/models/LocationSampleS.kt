package co.dalnorex.terra.healthconnect.models

/**
 * One point of a route: latitude, longitude, then its epoch-millisecond time.
 */
data class LocationSampleS(
    var latitude: Double?,
    var longitude: Double?,
    var timestampInMilli: Long?
)
