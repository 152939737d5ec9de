package co.dalnorex.terra.backend.models

/**
 * One blood-pressure reading.
 */
data class BloodPressureSample(
    var timestamp: String? = null,
    var diastolic_bp: Double? = null,
    var systolic_bp: Double? = null
)
