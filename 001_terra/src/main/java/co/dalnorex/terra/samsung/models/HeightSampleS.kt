/*
 * Holds one height reading with its timestamp; either value may be null.
 */
package co.dalnorex.terra.samsung.models

data class HeightSampleS(
  val timestampInMilli: Long?,
  val height: Double?,
)
