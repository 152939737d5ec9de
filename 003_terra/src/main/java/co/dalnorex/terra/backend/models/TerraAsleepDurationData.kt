package co.dalnorex.terra.backend.models

/**
 * Null marks a value that is absent, not zero.
 */
data class TerraAsleepDurationData(
    var duration_asleep_state_seconds: Double? = null,
    var duration_light_sleep_state_seconds: Double? = null,
    var duration_deep_sleep_state_seconds: Double? = null,
    var duration_REM_sleep_state_seconds: Double? = null,
    var num_REM_events: Double? = null
)
