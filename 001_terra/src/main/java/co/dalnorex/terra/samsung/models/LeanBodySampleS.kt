/*
 * Holds one lean body mass reading with its timestamp; both values are nullable and read-only.
 */
package co.dalnorex.terra.samsung.models

data class LeanBodySampleS(
  val timestampInMilli: Long?,
  val leanBodyMass: Double?,
)
