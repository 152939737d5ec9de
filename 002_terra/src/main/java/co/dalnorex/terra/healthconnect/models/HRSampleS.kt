package co.dalnorex.terra.healthconnect.models

/**
 * One heart-rate reading: beats per minute, then its epoch-millisecond time.
 */
data class HRSampleS(
    var hr: Long,
    var timestampInMilli: Long
)
