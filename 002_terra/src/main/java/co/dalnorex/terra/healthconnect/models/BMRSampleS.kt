/*
 * Holds one bmr value, which may be null, with its timestamp in milliseconds.
 */
package co.dalnorex.terra.healthconnect.models

data class BMRSampleS(
    val timestampInMilli: Long,
    val bmr: Double?,
)
