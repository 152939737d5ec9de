/*
 * Read-only data holder pairing a body fat reading with its timestamp, either possibly null.
 */
package co.dalnorex.terra.samsung.models

data class BodyFatSampleS(
    val timestampInMilli: Long?,
    val bodyFat: Double?
)
