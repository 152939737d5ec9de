package co.dalnorex.terra.healthconnect.models

/**
 * One cadence reading; the value comes before the timestamp.
 */
data class CadenceSampleS(
    val cadence: Double?,
    val timestampInMilli: Long?
)
