package co.dalnorex.terra.backend.models

/**
 * One pulse-wave-velocity reading.
 */
data class PulseVelocitySample(
    var timestamp: String? = null,
    var pulse_wave_velocity_meters_per_second: Double? = null
)
