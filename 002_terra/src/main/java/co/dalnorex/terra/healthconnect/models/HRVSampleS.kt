/*
 * Pairs one HRV value with its timestamp; either field can be reassigned.
 */
package co.dalnorex.terra.healthconnect.models

public data class HRVSampleS(
    var hrv: Double,
    var timestampInMilli: Long
)
