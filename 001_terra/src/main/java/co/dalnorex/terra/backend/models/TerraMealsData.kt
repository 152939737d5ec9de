/*
 * Holds one meal's name, nutrients, timestamp, id, type and quantity.
 */
package co.dalnorex.terra.backend.models

/**
 * Macros and micros start as default objects rather than null, and quantity can never be null.
 */
data class TerraMealsData(
    var name: String? = null,
    var macros: TerraMacrosData? = TerraMacrosData(),
    var micros: TerraMicrosData? = TerraMicrosData(),
    var timestamp: String? = null,
    var id: String? = null,
    var type: Int? = null,
    var quantity: TerraQuantityData = TerraQuantityData()
)
