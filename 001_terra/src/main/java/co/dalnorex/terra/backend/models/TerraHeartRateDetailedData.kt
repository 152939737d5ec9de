/*
 * Groups heart-rate and heart-rate-variability samples into sets that start empty.
 */
package co.dalnorex.terra.backend.models

/**
 * Only the RMSSD set is non-nullable.
 */
data class TerraHeartRateDetailedData(
    var hrv_samples_sdnn: Set<HRVSampleSDNN>? = emptySet(),
    var hrv_samples_rmssd: Set<HRVSampleRMSSD> = emptySet(),
    var hr_samples: Set<HRSample>? = emptySet(),
)
