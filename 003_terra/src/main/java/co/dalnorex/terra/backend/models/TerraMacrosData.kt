package co.dalnorex.terra.backend.models

/**
 * Every value is null until set.
 */
data class TerraMacrosData(
    var saturated_fat_g: Double? = null,
    var carbohydrates_g: Double? = null,
    var sodium_g: Double? = null,
    var fiber_g: Double? = null,
    var sugar_g: Double? = null,
    var protein_g: Double? = null,
    var calories: Double? = null,
    var fat_g: Double? = null
)
