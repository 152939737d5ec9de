package co.dalnorex.terra.backend.models

/**
 * Readings taken at one time; a field that was not measured stays null.
 */
data class MeasurementDataSample(
    var height_cm: Double? = null,
    var weight_kg: Double? = null,
    var fat_percentage: Double? = null,
    var BMR: Double? = null,
    var bone_mass_g: Double? = null,
    var lean_mass_g: Double? = null
)
