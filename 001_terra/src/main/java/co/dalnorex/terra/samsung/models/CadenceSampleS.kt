/*
 * Read-only data holder for a cadence value and timestamp, both nullable; cadence comes first, so
 * positional construction and destructuring differ from the other samples.
 */
package co.dalnorex.terra.samsung.models

data class CadenceSampleS(
    val cadence: Double?,
    val timestampInMilli: Long?
)
