/*
 * Does the same work as GetActivityCallback: raw activity data is normalized through the server
 * when the fetch succeeded and no webhook is used, and is otherwise wrapped as is. It differs in
 * how the normalized result is reported: success comes from whether a payload was parsed, and no
 * error object is created.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.enums.Connections

internal class GetActivityCallbackBare(
    private val toWebhook: Boolean,
    private val completion: (Boolean, TerraActivityDataPayload?, TerraError?) -> Unit,
    private val terraManager: TerraManager,
    private val type: Connections,
): (Boolean, String?, TerraError?) -> Unit {

    override fun invoke(success: Boolean, data: String?, err: TerraError?) {
        if (success && !toWebhook) {
            val body = data!!
            val resource = type.name.lowercase()
            val datatype = "activity"
            // Send the raw data to be normalized and hand the result to the completion
            HTTPRequestClient.Builder()
                .setUrl(
                    "https://api.health-sdk.example/v2/normalize/$datatype/$resource?resource_user_id=" +
                        "${terraManager.getUniqueId()}${TerraManager.resourceToIdEndings(resource.lowercase())}"
                )
                .setHeaders(hashMapOf("dev-id" to terraManager.devId))
                .withOutput(body)
                .withInput(TerraActivityDataPayload::class.java)
                .build()
                .getResponseFromRequest { response ->
                    val payload = response as? TerraActivityDataPayload
                    // A missing or unparsable reply gives success false with a null error, so
                    // failure shows only in the flag.
                    completion(payload != null, payload, null)
                }
        } else {
            // Here the raw string is wrapped unchanged, and the fetch's flag and error are kept.
            completion(success, TerraActivityDataPayload(data = data), err)
        }
    }
}
