/*
 * Pairs a nullable elevation reading with its timestamp in milliseconds.
 */
package co.dalnorex.terra.samsung.models

data class ElevationSampleS(
    val timestampInMilli: Long,
    var elevationM: Double?
)
