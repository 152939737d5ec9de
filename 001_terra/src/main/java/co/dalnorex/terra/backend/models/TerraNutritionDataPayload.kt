/*
 * Carries nutrition records together with response metadata.
 */
package co.dalnorex.terra.backend.models

/**
 * Same shape as the menstruation payload; only status is non-nullable.
 */
data class TerraNutritionDataPayload(
    var message: String?,
    var reference: String?,
    var type: String?,
    var status: String,
    var user: TerraUser?,
    var data: List<TerraNutrition>?
)
