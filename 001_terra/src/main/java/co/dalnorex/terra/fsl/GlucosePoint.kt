/*
 * Holds one reading's raw and adjusted values, temperature, timestamp and error flag, all mutable.
 */
package co.dalnorex.terra.fsl

data class GlucosePoint(
    var id: Double,
    var date: Double,
    var rawValue: Double,
    var rawTemperature: Double,
    var temperatureAdjustment: Double,
    var hasError: Boolean,
    var value: Double,
    var temperature: Double
)
