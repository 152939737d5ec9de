package co.dalnorex.terra.backend.models

/**
 * Null means no elevation gain was recorded.
 */
data class TerraElevationData(
    var gain_actual_meters: Double? = null
)
