/*
 * Groups heart readings: both sample sets default to empty sets and heart_rate_data to a new
 * TerraHeartRateData.
 */
package co.dalnorex.terra.backend.models

/**
 * Either set may still hold null entries.
 */
data class TerraBodyHeartData(var pulse_wave_velocity_samples: Set<PulseVelocitySample?>? = emptySet(),
                              var heart_rate_data: TerraHeartRateData? = TerraHeartRateData(),
                              var afib_classifications_samples: Set<AFidClassificationSample?>? = emptySet())
