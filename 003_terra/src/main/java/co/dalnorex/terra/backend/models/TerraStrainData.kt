/*
 * Carries one nullable strain level, which stays null unless set.
 */
package co.dalnorex.terra.backend.models

data class TerraStrainData(
    var strain_level: Double? = null
)
