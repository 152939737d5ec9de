/*
 * Holds an optional weight reading with an optional millisecond timestamp.
 */
package co.dalnorex.terra.samsung.models

data class WeightSampleS (
    val timestampInMilli: Long?,
    val weight: Double?,
)
