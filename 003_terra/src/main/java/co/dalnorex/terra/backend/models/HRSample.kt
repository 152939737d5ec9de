package co.dalnorex.terra.backend.models

/**
 * One heart-rate reading; timestamp is an ISO date-time string.
 */
data class HRSample(
    var timestamp: String? = null,
    var bpm: Double? = null
)
