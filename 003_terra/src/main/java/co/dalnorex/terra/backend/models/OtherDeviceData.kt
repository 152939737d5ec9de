package co.dalnorex.terra.backend.models

/**
 * Another device that took part in a recording; every field may be null.
 */
data class OtherDeviceData(
    var name: String? = null,
    var manufacturer: String? = null
)
