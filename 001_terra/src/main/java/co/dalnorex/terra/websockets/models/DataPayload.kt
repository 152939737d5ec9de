package co.dalnorex.terra.websockets.models

/**
 * Represents a single data point
 */
internal data class DataPayload (
    val ts: String,
    val `val`: Double?,
    var payload: Any? = null
)
