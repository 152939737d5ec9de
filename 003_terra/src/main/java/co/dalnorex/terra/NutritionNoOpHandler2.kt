package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraNutritionDataPayload

/**
 * Discards every result, so passing it as completion ignores the outcome.
 */
internal object NutritionNoOpHandler2 : (Boolean, TerraNutritionDataPayload?, TerraError?) -> Unit {
    override fun invoke(success: Boolean, payload: TerraNutritionDataPayload?, err: TerraError?) {
    }
}
