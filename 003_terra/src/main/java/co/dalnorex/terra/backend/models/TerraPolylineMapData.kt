/*
 * Mutable holder for a single polyline string, which stays null unless set.
 */
package co.dalnorex.terra.backend.models

data class TerraPolylineMapData(
        var summary_polyline: String? = null
)
