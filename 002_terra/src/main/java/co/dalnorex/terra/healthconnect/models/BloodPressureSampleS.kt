/*
 * Holds one millisecond timestamp with systolic and diastolic values, each independently nullable.
 */
package co.dalnorex.terra.healthconnect.models

data class BloodPressureSampleS(
    val timestampInMilli: Long,
    val systolic: Double?,
    val diastolic: Double?,
)
