/*
 * Holds one speed reading, which may be null, with its time in milliseconds.
 */
package co.dalnorex.terra.googlefit

data class SpeedSample(var speed: Float?, var timeStampInMilli: Long)
