package co.dalnorex.terra.backend.models

/**
 * Every value is null until set.
 */
data class TerraMicrosData(
    var vitamin_a_IU: Double? = null,
    var vitamin_c_IU: Double? = null
)
