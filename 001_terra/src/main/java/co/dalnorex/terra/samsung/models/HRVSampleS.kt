/*
 * Pairs one HRV reading with its timestamp; both fields are mutable and non-null.
 */
package co.dalnorex.terra.samsung.models

data class HRVSampleS(
  var hrv: Double,
  var timestampInMilli: Long,
)
