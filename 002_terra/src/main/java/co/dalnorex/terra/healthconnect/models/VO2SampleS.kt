/*
 * Pairs a non-null VO2 max value with its millisecond timestamp.
 */
package co.dalnorex.terra.healthconnect.models

data class VO2SampleS(
  var vo2Max: Double,
  var timestampInMilli: Long
)
