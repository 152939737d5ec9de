/*
 * Groups sleep efficiency and duration data; nested groups default to new empty objects and
 * hypnogram samples to an empty set.
 */
package co.dalnorex.terra.backend.models

data class TerraSleepDurationData(
    var sleep_efficiency: Double? = null,
    var awake: TerraAwakeDurationsData? = TerraAwakeDurationsData(),
    var other: TerraOtherDurationsData? = TerraOtherDurationsData(),
    var asleep: TerraAsleepDurationData? = TerraAsleepDurationData(),
    var hypnogram_samples: Set<HypnogramSample>? = emptySet()
)
