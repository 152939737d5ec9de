/*
 * One body-fat reading: a millisecond timestamp and a value that may be null.
 */
package co.dalnorex.terra.healthconnect.models

data class BodyFatSampleS(
    val timestampInMilli: Long,
    val bodyFat: Double?
)
