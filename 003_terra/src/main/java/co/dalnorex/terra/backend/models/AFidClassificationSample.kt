package co.dalnorex.terra.backend.models

/**
 * One atrial-fibrillation classification.
 */
data class AFidClassificationSample(
    var timestamp: String? = null,
    var afib_classification: Int? = null
)
