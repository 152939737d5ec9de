/*
 * Athlete data response that overrides TerraDataPayload's message, reference and status, and adds
 * nullable type, user and athlete.
 */
package co.dalnorex.terra.backend.models

data class TerraAthleteDataPayload (
    override var message: String? = null,
    override var reference: String? = null,
    var type: String? = null,
    override var status: String? = null,

    var user: TerraUser? = null,
    var athlete: TerraAthlete? = null,

    ) : TerraDataPayload()
