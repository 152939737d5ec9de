/*
 * Snoring event count, total seconds and string times default to null; samples default to an empty
 * set.
 */
package co.dalnorex.terra.backend.models

data class TerraSnoringData(
    var num_snoring_events: Double? = null,
    var samples: Set<SnoringSample>? = emptySet(),
    var end_time: String? = null,
    var start_time: String? = null,
    var total_snoring_duration_seconds: Double? = null,
)
