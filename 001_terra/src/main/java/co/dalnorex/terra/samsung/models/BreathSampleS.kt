/*
 * Mutable data holder for breaths per minute and its timestamp; unlike its neighbours, neither
 * field may be null.
 */
package co.dalnorex.terra.samsung.models

data class BreathSampleS(
    var breathPerMin: Double,
    var timestampInMilli: Long
)
