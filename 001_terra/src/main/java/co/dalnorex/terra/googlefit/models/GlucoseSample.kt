/*
 * Pairs one nullable blood glucose value with a nullable timestamp.
 */
package co.dalnorex.terra.googlefit.models

data class GlucoseSample(val bloodGlucoseInmmolperL: Float?,
                         val timestampInMilli: Long?)
