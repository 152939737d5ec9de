/*
 * Carries a body data response: the message, reference and status declared by TerraDataPayload,
 * plus type, user and a list of TerraBody entries.
 */
package co.dalnorex.terra.backend.models

data class TerraBodyDataPayload(override var message: String? = null,
                                override var reference: String? = null,
                                var type: String? = null,
                                override var status: String? = null,
                                var user: TerraUser? = null,
                                var data: MutableList<TerraBody?>? = null,
                                var outputString: String? = null) : TerraDataPayload() {
    /**
     * Builds a payload holding only the raw string in outputString, leaving every other field
     * null.
     */
    constructor(data: String?) : this(outputString = data)
}
