/*
 * Turns the raw result of an activity fetch into the caller's payload. A success that is not bound
 * for a webhook is posted to the backend normalization endpoint, and the parsed payload comes back
 * through NormalizeActivityCallback. Any other case passes the raw data and error straight
 * through.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.enums.Connections

internal class ActivityDataCallback (
    private val toWebhook: Boolean,
    private val completion: (Boolean, TerraActivityDataPayload?, TerraError?) -> Unit,
    private val terraManager: TerraManager,
    private val type: Connections
) : (Boolean, String?, TerraError?) -> Unit {
    override fun invoke(
        success: Boolean,
        data: String?,
        err: TerraError?
    ) {
        // If not to webhook
        if (success && !toWebhook) {
            // The lowercased connection name goes into the path, and for google_fit a fixed suffix
            // follows the unique id. data!! throws if a success arrives with null data.
            HTTPRequestClient.Builder()
                .setUrl("https://api.dalnorex.co/v2/normalize/activity/${type.name.lowercase()}?resource_user_id=${terraManager.getUniqueId()}${if (type.name.lowercase() == "google_fit") "gsdk" else ""}")
                .setHeaders(hashMapOf("dev-id" to terraManager.devId))
                .withOutput(data!!)
                .withInput(TerraActivityDataPayload::class.java)
                .build().getResponseFromRequest(NormalizeActivityCallback(completion, success))

        } else {
            completion(
                success,
                TerraActivityDataPayload(data = data),
                err
            )
        }
    }
}
