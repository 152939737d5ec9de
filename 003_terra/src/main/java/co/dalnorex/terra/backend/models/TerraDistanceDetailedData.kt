/*
 * Holds elevation, distance and step sample sets, each defaulting to empty.
 */
package co.dalnorex.terra.backend.models

data class TerraDistanceDetailedData(
    var elevation_samples: Set<ElevationSample>? = emptySet(),
    var distance_samples: Set<DistanceSample>? = emptySet(),
    var step_samples: Set<StepSample>? = emptySet()
    )
