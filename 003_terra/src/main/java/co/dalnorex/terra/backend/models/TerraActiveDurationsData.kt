/*
 * Seconds of activity; null marks a value that is absent, not zero.
 */
package co.dalnorex.terra.backend.models

data class TerraActiveDurationsData(
    var activity_seconds: Double? = null
)
