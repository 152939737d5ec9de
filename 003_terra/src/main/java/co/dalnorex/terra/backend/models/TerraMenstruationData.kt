/*
 * Flat, mutable snapshot of one menstrual cycle, in which every field is nullable and starts as
 * null.
 */
package co.dalnorex.terra.backend.models

/**
 * Day counts and the current phase are Doubles, while the period start, the last update time and
 * the predicted-cycle flag are kept as strings.
 */
data class TerraMenstruationData(
    var period_start_data: String? = null,
    var day_in_cycle: Double? = null,
    var period_length_days: Double? = null,
    var current_phase: Double? = null,
    var length_of_current_phase_days: Double? = null,
    var days_until_next_phase: Double? = null,
    var predicted_cycle_length_days: Double? = null,
    var is_predicted_cycle: String? = null,
    var cycle_length_days: Double? = null,
    var last_updated_time: String? = null
) {
}
