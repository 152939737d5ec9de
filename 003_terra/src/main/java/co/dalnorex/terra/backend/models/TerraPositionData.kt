/*
 * Mutable holder for a position sample set plus start, centre and end lists of doubles; every
 * field starts empty but still accepts null, so readers must check both cases.
 */
package co.dalnorex.terra.backend.models

data class TerraPositionData(

        var start_pos_lat_lng_deg: List<Double>? = emptyList(),
        var position_samples: Set<PositionSample>? = emptySet(),
        var centre_pos_lat_lng_deg: List<Double>? = emptyList(),
        var end_pos_lat_lng_deg: List<Double>? = emptyList()
)
