/*
 * Read-only data holder pairing a temperature reading with its timestamp, both nullable.
 */
package co.dalnorex.terra.samsung.models

data class BodyTemperatureS(
    val timestampInMilli: Long?,
    val temperature: Double?
)
