/*
 * Holds one breath-rate value with its timestamp; both fields stay mutable.
 */
package co.dalnorex.terra.healthconnect.models

public data class BreathSampleS(
    var breathPerMin: Double,
    var timestampInMilli: Long
)
