/*
 * Carries a daily-data response with user, daily records, status fields and a raw output string.
 */
package co.dalnorex.terra.backend.models

data class TerraDailyDataPayload(
    override var message: String?=null,
    override var reference: String?=null,
    var type: String?=null,
    override var status: String?=null,
    var user: TerraUser?=null,
    var data: MutableList<TerraDaily>?=null,
    var outputString: String?=null
    ) : TerraDataPayload() {
    /**
     * Wraps only a raw string; every other field stays null.
     */
    constructor(data: String?) : this(outputString = data)
}
