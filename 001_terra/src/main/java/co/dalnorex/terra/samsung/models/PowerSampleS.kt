/*
 * Holds one wattage reading with its timestamp; both fields are nullable and read-only.
 */
package co.dalnorex.terra.samsung.models

data class PowerSampleS(
  val watt: Double?,
  val timestampInMilli: Long?,
)
