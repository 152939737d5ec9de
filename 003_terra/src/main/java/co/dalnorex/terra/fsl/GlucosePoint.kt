/*
 * Holds one glucose record as a data class: its raw and final glucose and temperature values, a
 * temperature adjustment, an error flag, and a date.
 */
package co.dalnorex.terra.fsl

data class GlucosePoint (
    var id: Double,
    var date: Double,
    var rawValue: Double,
    var rawTemperature: Double,
    var temperatureAdjustment: Double,
    var hasError: Boolean,
    var value: Double,
    var temperature: Double
)
