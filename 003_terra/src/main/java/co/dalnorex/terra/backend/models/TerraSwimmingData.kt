package co.dalnorex.terra.backend.models

/**
 * Null means no stroke count was recorded.
 */
data class TerraSwimmingData(
    var num_strokes: Double? = null
)
