/*
 * Mutable distance value, possibly null, over a start-to-end millisecond span.
 */
package co.dalnorex.terra.googlefit.models

data class DistanceSample(
    var distanceM:Float?,
    var startTimeMillis: Long,
    var endTimeMillis: Long
)
