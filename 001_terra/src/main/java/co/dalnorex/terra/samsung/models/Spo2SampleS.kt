/*
 * Holds an optional SpO2 percentage and an optional millisecond timestamp.
 */
package co.dalnorex.terra.samsung.models

data class Spo2SampleS (
    var Spo2Percentage: Double?,
    var timestampInMilli: Long?,
)
