/*
 * Nutrition totals: macros and micros start as empty objects, while water and drink_ml start as
 * null.
 */
package co.dalnorex.terra.backend.models

data class TerraNutritionSummary(
        var water: Double? = null,
        var macros: TerraMacrosData? = TerraMacrosData(),
        var micros: TerraMicrosData? = TerraMicrosData(),
        var drink_ml: Double? = null )
