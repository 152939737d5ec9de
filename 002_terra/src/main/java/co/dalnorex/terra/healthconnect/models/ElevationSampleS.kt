package co.dalnorex.terra.healthconnect.models

/**
 * One elevation reading in metres; the timestamp comes first.
 */
data class ElevationSampleS(
    val timestampInMilli: Long,
    var elevationM: Double?
)
