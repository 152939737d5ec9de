package co.dalnorex.terra.healthconnect.models

/**
 * One power reading in watts; the value comes before the timestamp.
 */
data class PowerSampleS(
    val watt: Double?,
    val timestampInMilli: Long?
)
