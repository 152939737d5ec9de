/*
 * One bone-mass reading: a millisecond timestamp and a value that may be null.
 */
package co.dalnorex.terra.healthconnect.models

data class BoneMassSampleS(
    val timestampInMilli: Long,
    val boneMass: Double?
)
