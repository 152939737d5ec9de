/*
 * Groups distance summary and detail, each defaulting to a new empty instance rather than null.
 */
package co.dalnorex.terra.backend.models

data class TerraDistanceData(
    var summary: TerraDistanceSummaryData? = TerraDistanceSummaryData(),
    var detailed: TerraDistanceDetailedData? = TerraDistanceDetailedData()
    )
