/*
 * Holds a body-data payload in which only status is non-null and every other field may be absent.
 */
package co.dalnorex.terra.backend.models

data class TerraBodyDataPayload (
    var message: String?,
    var reference: String?,
    var type: String?,
    var status: String,
    var user: TerraUser?,
    var data: List<TerraBody>?
)
