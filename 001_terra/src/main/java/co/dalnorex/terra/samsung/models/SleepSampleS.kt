/*
 * Holds one sleep stage with its start and end times in milliseconds.
 */
package co.dalnorex.terra.samsung.models

data class SleepSampleS (
    var stage: String,
    var startTimestampInMilli: Long,
    var endTimestampInMilli: Long,
)
