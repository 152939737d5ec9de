/*
 * Mutable meal record: the name, time, id and type default to null, while the macros, micros and
 * quantity start as empty objects.
 */
package co.dalnorex.terra.backend.models

data class TerraMealsData (
    var name: String? = null,
    var macros: TerraMacrosData? = TerraMacrosData(),
    var micros: TerraMicrosData? = TerraMicrosData(),
    var timestamp: String? = null,
    var id: String? = null,
    var type: Int? = null,
    var quantity: TerraQuantityData? = TerraQuantityData()
)
