package co.dalnorex.terra.backend.models

/**
 * One blood-oxygen reading, in percent.
 */
data class SPO2Sample(
    var timestamp: String? = null,
    var percentage: Double? = null
)
