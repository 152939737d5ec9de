package co.dalnorex.terra.backend.models

/**
 * Only status is required; every other field may be null.
 */
data class TerraSleepDataPayload (
    var message: String?,
    var reference: String?,
    var type: String?,
    var status: String,
    var user: TerraUser?,
    var data: List<TerraSleep>?
)
