/*
 * Holds one blood glucose level, which may be null, with its millisecond timestamp.
 */
package co.dalnorex.terra.healthconnect.models

data class BloodGlucoseSampleS(
    val timestampInMilli: Long,
    val bloodGlucodeLevel: Double?,
)
