/*
 * One nullable blood glucose reading with its millisecond timestamp.
 */
package co.dalnorex.terra.samsung.models

data class BloodGlucoseSampleS (
    val timestampInMilli: Long?,
    val bloodGlucodeLevel: Double?
)
