package co.dalnorex.terra.backend.models

/**
 * Every field defaults to an empty set or a fresh default instance, and is null only when null is
 * passed or assigned.
 */
data class TerraNutrition (
    /**
     * A set of [TerraMealsData] events
     */
    var meals:Set<TerraMealsData>? = setOf(),

    /**
     * Metadata about the nutrition details
     */
    var metadata:TerraNutritionMetaData? = TerraNutritionMetaData(),

    /**
     * A nutritional summary of the data returned.
     */
    var summary: TerraNutritionSummary? = TerraNutritionSummary(),

    /**
     * Samples of nutritional data related to water intake
     */
    var drink_samples: Set<DrinkSample>? = setOf()
)
