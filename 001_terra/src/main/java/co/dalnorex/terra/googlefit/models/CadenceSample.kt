/*
 * Pairs one cadence reading with its timestamp in milliseconds; either value may be null.
 */
package co.dalnorex.terra.googlefit.models

data class CadenceSample(
    val cadence: Float?,
    val timestampInMilli: Long?,
)
