/*
 * Mutable speed reading whose value may be null, though its millisecond timestamp must always be
 * supplied.
 */
package co.dalnorex.terra.googlefit.models

data class SpeedSample(var speed:Float?,var timeStampInMilli:Long)
