/*
 * The activity response shape. Its message, reference and status come from the shared
 * TerraDataPayload base, while type, user and data are specific to activities.
 */
package co.dalnorex.terra.backend.models

/**
 * Every field defaults to null. A payload built from a raw string (a webhook reference, or the
 * data that was not normalized) keeps it in outputString; data holds parsed activities only.
 */
data class TerraActivityDataPayload(
    override var message: String? = null,
    override var reference: String? = null,
    var type: String? = null,
    override var status: String? = null,
    var user: TerraUser? = null,
    var data: MutableList<TerraActivity>? = null,
    var outputString: String? = null
) : TerraDataPayload() {
    /**
     * Puts the string in outputString and leaves data and every other field null.
     */
    constructor(data: String?) : this(outputString = data)
}
