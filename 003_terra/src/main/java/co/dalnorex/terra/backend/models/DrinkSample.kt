package co.dalnorex.terra.backend.models

/**
 * One drink, in millilitres.
 */
data class DrinkSample(
    var timestamp: String? = null,
    var drink_ml: Double? = null
)
