/*
 * Mutable holder for a Double readiness and a Long recovery level, both null until set.
 */
package co.dalnorex.terra.backend.models

data class TerraReadinessData(
        var readiness: Double? = null,
        var recovery_level: Long? = null
)
