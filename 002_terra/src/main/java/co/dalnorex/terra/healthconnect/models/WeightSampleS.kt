/*
 * Holds a read-only millisecond timestamp and a weight that may be null.
 */
package co.dalnorex.terra.healthconnect.models

data class WeightSampleS(
    val timestampInMilli: Long,
    val weight: Double?
)
