/*
 * Pairs menstrual cycle data with its metadata, and both start as fresh empty objects rather than
 * null.
 */
package co.dalnorex.terra.backend.models

data class TerraMenstruation (
    var menstruation_data: TerraMenstruationData? = TerraMenstruationData(),
    var metadata: TerraMenstruationMetaData? = TerraMenstruationMetaData()
)
