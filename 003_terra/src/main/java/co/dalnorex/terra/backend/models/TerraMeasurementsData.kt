/*
 * Holds measurement samples in a set that is empty by default, so equal samples are stored once.
 */
package co.dalnorex.terra.backend.models

data class TerraMeasurementsData(
    var measurements: Set<MeasurementDataSample>? = setOf()
)
