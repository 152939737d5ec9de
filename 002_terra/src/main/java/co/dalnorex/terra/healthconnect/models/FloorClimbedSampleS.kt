/*
 * Pairs a floor count, kept as Double, with its timestamp.
 */
package co.dalnorex.terra.healthconnect.models

public data class FloorClimbedSampleS(
    var floors: Double,
    var timestampInMilli: Long
)
