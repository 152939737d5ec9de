/*
 * Mutable holder for average and maximum watts, both null by default, plus a power sample set that
 * starts empty.
 */
package co.dalnorex.terra.backend.models

data class TerraPowerData(

        var avg_watts: Double? = null,
        var power_samples: Set<PowerSample>? = emptySet(),
        var max_watts: Double? = null
)
