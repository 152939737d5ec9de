/*
 * Carries one nullable temperature delta for sleep, null when not set.
 */
package co.dalnorex.terra.backend.models

data class TerraSleepTemperatureData(
    var delta: Double? = null
)
