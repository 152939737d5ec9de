package co.dalnorex.terra.backend.models

/**
 * Each section defaults to an empty instance rather than null, like TerraBody's.
 */
data class TerraActivity(
    var metadata: TerraActivityMetaData? = TerraActivityMetaData(),
    var distance_data: TerraDistanceData? = TerraDistanceData(),
    var position_data: TerraPositionData? = TerraPositionData(),
    var active_durations_data: TerraActiveDurationsData? = TerraActiveDurationsData(),
    var movement_data: TerraMovementData? = TerraMovementData(),
    var calories_data: TerraCaloriesData? = TerraCaloriesData(),
    var power_data: TerraPowerData? = TerraPowerData(),
    var heart_rate_data: TerraHeartRateData? = TerraHeartRateData(),
    var oxygen_data: TerraOxygenData? = TerraOxygenData()
)
