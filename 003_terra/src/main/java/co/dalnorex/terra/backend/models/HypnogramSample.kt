package co.dalnorex.terra.backend.models

/**
 * The sleep state that begins at start_date.
 */
data class HypnogramSample(
    var start_date: String? = null,
    var state: Int? = null
)
