/*
 * Pairs one nullable power reading in watts with a nullable timestamp.
 */
package co.dalnorex.terra.googlefit.models

data class PowerSample(val watt: Float?,
                       val timestampInMilli: Long?)
