package co.dalnorex.terra.healthconnect.models

/**
 * One speed reading in metres per second; the timestamp comes first.
 */
data class SpeedSampleS(
    val timestampInMilli: Long,
    var speed: Double?
)
