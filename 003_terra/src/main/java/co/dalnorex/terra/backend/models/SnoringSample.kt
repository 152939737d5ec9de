package co.dalnorex.terra.backend.models

/**
 * One snoring episode.
 */
data class SnoringSample(
    var timestamp: String? = null,
    var duration_seconds: Double? = null
)
