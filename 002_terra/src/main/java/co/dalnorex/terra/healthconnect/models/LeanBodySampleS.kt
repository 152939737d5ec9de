/*
 * Immutable lean body mass reading whose mass may be null; the constructor takes timestamp first.
 */
package co.dalnorex.terra.healthconnect.models

public data class LeanBodySampleS(
    val timestampInMilli: Long,
    val leanBodyMass: Double?
)
