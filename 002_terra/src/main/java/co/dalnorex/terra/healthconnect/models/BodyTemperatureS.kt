/*
 * One body-temperature reading: a millisecond timestamp and a temperature that may be null.
 */
package co.dalnorex.terra.healthconnect.models

data class BodyTemperatureS(
    val timestampInMilli: Long,
    val temperature: Double?
)
