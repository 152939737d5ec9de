/*
 * Systolic and diastolic pair with millisecond timestamp, each field nullable.
 */
package co.dalnorex.terra.samsung.models

data class BloodPressureSampleS (
    val timestampInMilli: Long?,
    val systolic: Double?,
    val diastolic: Double?
)
