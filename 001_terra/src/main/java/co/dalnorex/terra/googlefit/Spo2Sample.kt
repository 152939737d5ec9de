/*
 * Holds one Spo2 percentage reading with its millisecond timestamp; both may be null.
 */
package co.dalnorex.terra.googlefit

data class Spo2Sample(
    var Spo2Percentage: Float?,
    var timestampInMilli: Long?
)
