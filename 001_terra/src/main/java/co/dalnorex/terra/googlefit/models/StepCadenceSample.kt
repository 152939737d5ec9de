/*
 * Read-only value record of a nullable step cadence and its nullable millisecond timestamp.
 */
package co.dalnorex.terra.googlefit.models

data class StepCadenceSample(val stepCadence : Float?, val timestampInMilli : Long?)
