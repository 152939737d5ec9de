/*
 * Nutrition response: overrides TerraDataPayload's message, reference and status, and adds user,
 * type and a list of nutrition entries.
 */
package co.dalnorex.terra.backend.models

data class TerraNutritionDataPayload(override var message: String? = null, override var reference: String? = null, var type: String? = null, override var status: String? = null, var user: TerraUser? = null, var data: List<TerraNutrition>? = null, var outputString: String? = null) : TerraDataPayload() {
    /**
     * Fills only outputString, so every other field stays null.
     */
    constructor(data: String?) : this(outputString = data)
}
