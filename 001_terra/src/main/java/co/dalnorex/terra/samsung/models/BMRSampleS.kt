/*
 * One nullable basal metabolic rate reading with its millisecond timestamp.
 */
package co.dalnorex.terra.samsung.models

data class BMRSampleS (
    val timestampInMilli: Long?,
    val bmr: Double?
)
