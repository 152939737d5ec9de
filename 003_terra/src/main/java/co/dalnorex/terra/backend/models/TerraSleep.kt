package co.dalnorex.terra.backend.models

/**
 * Each section defaults to an empty instance rather than null.
 */
data class TerraSleep(
    var metadata: TerraSleepMetaData? = TerraSleepMetaData(),
    var heart_rate_data: TerraHeartRateData? = TerraHeartRateData(),
    var sleep_durations_data: TerraSleepDurationData? = TerraSleepDurationData()
)
