package co.dalnorex.terra.backend.models

/**
 * Each value is null until set.
 */
data class TerraCaloriesData(
    var total_burned_calories: Double? = null,
    var BMR_calories: Double? = null,
    var net_activity_calories: Double? = null
)
