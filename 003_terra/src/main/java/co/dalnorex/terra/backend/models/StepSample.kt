package co.dalnorex.terra.backend.models

/**
 * One step-count reading.
 */
data class StepSample(
    var timestamp: String? = null,
    var steps: Double? = null
)
