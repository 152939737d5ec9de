package co.dalnorex.terra.backend.models

/**
 * Heart Rate Data
 */
data class TerraHeartRateData (
    /**
     * Heart Rate Summary Object.
     * @see TerraHeartRateSummaryData
     */
    var summary: TerraHeartRateSummaryData? = TerraHeartRateSummaryData(),

    /**
     * Heart Rate Detailed Object.
     * @see TerraHeartRateDetailedData
     */
    var detailed: TerraHeartRateDetailedData = TerraHeartRateDetailedData()
)
