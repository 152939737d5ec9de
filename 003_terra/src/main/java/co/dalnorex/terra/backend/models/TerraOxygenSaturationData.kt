/*
 * Mutable holder pairing a sample set with start and end time strings; samples start empty, but
 * null is still accepted.
 */
package co.dalnorex.terra.backend.models

data class TerraOxygenSaturationData(
        var samples: Set<SPO2Sample>? = emptySet(),
        var end_time: String? = null,
        var start_time: String? = null
)
