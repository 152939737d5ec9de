/*
 * Pairs one nullable heart-rate value in bpm with a nullable timestamp.
 */
package co.dalnorex.terra.googlefit.models

data class HRSample(val bpm: Float?,
                    val timestampInMilli: Long?)
