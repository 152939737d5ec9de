/*
 * Immutable height reading whose height may be null; the constructor takes timestamp first.
 */
package co.dalnorex.terra.healthconnect.models

public data class HeightSampleS(
    val timestampInMilli: Long,
    val height: Double?
)
