/*
 * Holds a start and end time as nullable strings that default to null.
 */
package co.dalnorex.terra.backend.models

data class TerraNutritionMetaData(var start_time: String? = null, var end_time: String? = null)
