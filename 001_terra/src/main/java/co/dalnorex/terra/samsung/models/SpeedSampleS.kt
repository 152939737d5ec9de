/*
 * Pairs a millisecond timestamp with an optional speed reading.
 */
package co.dalnorex.terra.samsung.models

data class SpeedSampleS (
    val timestampInMilli: Long,
    var speed: Double?
)
