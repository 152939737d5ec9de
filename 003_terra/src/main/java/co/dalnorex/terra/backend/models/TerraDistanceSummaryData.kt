/*
 * Totals default to null; swimming and elevation default to empty instances, not null.
 */
package co.dalnorex.terra.backend.models

data class TerraDistanceSummaryData(
    var distance_meters: Double? = null,
    var steps: Double? = null,
    var floors_climbed: Double? = null,
    var swimming: TerraSwimmingData? = TerraSwimmingData(),
    var elevation: TerraElevationData? = TerraElevationData()
)
