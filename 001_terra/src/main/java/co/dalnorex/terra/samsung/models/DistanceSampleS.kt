/*
 * Pairs a nullable distance reading with its timestamp in milliseconds.
 */
package co.dalnorex.terra.samsung.models

data class DistanceSampleS(
    val timestampInMilli: Long,
    var distanceM: Double?
)
