/*
 * Groups one day's readings into eight nullable, mutable sections, each defaulting to an empty
 * instance, so a no-argument object already holds every section unfilled and any section can later
 * be replaced or nulled.
 */
package co.dalnorex.terra.backend.models

/**
 * Equality, hashCode and copy compare all eight sections by value.
 */
data class TerraDaily(
    var stress_data: TerraStressData? = TerraStressData(),
    var metadata: TerraDailyMetaData? = TerraDailyMetaData(),
    var MET_data: TerraMETData? = TerraMETData(),
    var heart_rate_data: TerraHeartRateData? = TerraHeartRateData(),
    var active_durations_data: TerraActiveDurationsData? = TerraActiveDurationsData(),
    var device_data: TerraDeviceData? = TerraDeviceData(),
    var distance_data: TerraDailyDistanceData? = TerraDailyDistanceData(),
    var calories_data: TerraCaloriesData? = TerraCaloriesData()
)
