/*
 * Takes raw activity data as a string from a fetch and hands a TerraActivityDataPayload to the
 * completion. When the fetch succeeded and the data is not going to a webhook, the raw body is
 * posted to the normalize endpoint for this connection, and the parsed reply becomes the payload.
 * In every other case the raw string is wrapped unchanged, with the original success flag and
 * error.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.enums.Connections

internal class GetActivityCallback(
    private val toWebhook: Boolean,
    private val completion: (Boolean, TerraActivityDataPayload?, TerraError?) -> Unit,
    private val terraManager: TerraManager,
    private val type: Connections,
): (Boolean, String?, TerraError?) -> Unit {

    override fun invoke(success: Boolean, data: String?, err: TerraError?) {
        if (success && !toWebhook) {
            // On this path a successful result must carry data, because null here throws before
            // any request is sent.
            val body = data!!
            // The connection's enum name, lowercased, picks both the URL path segment and the id
            // ending added to the user id.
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
                    // No answer, or one that can't be parsed, gives no payload and an error.
                    val payload = response as? TerraActivityDataPayload
                    // The success flag passed on stays the one from the fetch even when parsing
                    // fails, so callers must check the payload or error as well.
                    completion(success, payload, if (payload == null) UnexpectedError("Unexpected Error occurred while parsing data from server") else null)
                }
        } else {
            // Data on the webhook or failure path is not normalized, and the fetch's own error is
            // passed through.
            completion(success, TerraActivityDataPayload(data = data), err)
        }
    }
}
