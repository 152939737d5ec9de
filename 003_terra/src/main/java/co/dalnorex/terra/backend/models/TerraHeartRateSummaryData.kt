package co.dalnorex.terra.backend.models

/**
 * Summary values of a heart-rate series; null means not measured.
 */
data class TerraHeartRateSummaryData(
    var avg_hr: Double? = null,
    var min_hr: Double? = null,
    var max_hr: Double? = null,
    var resting_hr: Double? = null,
    var avg_hr_variability_rmssd: Double? = null
)
