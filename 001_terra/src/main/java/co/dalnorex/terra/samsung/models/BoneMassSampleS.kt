/*
 * Read-only data holder pairing a bone mass reading with its timestamp, both nullable.
 */
package co.dalnorex.terra.samsung.models

data class BoneMassSampleS(
    val timestampInMilli: Long?,
    val boneMass: Double?
)
