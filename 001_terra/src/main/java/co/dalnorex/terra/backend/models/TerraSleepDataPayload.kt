package co.dalnorex.terra.backend.models

/**
 * Every field defaults to null. A payload built from a raw string keeps it in outputString.
 */
data class TerraSleepDataPayload (
    var message: String? = null,
    var reference: String? = null,
    var type: String? = null,
    var status: String? = null,
    var user: TerraUser? = null,
    var data: List<TerraSleep>? = null,
    var outputString: String? = null
) {
    constructor(data: String?) : this(outputString = data)
}
