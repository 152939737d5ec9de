package co.dalnorex.terra.healthconnect.models

/**
 * A body read wrapped with its status, e.g. "success".
 */
data class BodyOuterData(
    var status: String,
    var data: BodyData
)
