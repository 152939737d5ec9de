/*
 * Mutable holder pairing an integer unit with a double amount, both null until set.
 */
package co.dalnorex.terra.backend.models

data class TerraQuantityData(
        var unit: Int? = null,
        var amount: Double? = null
)
