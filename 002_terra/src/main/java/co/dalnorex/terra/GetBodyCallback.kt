/*
 * Adapts the raw-string answer of a Health Connect body read into the developer's typed
 * completion. A successful read not meant for a webhook is sent through manager.normalizeData as
 * "body" data. Anything else is wrapped unparsed in a TerraBodyDataPayload.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.enums.Connections
import java.util.Locale

internal class GetBodyCallback(
    private val toWebhook: Boolean,
    private val completion: (Boolean, TerraBodyDataPayload, TerraError?) -> Unit,
    private val manager: TerraManager,
    private val type: Connections
) :
    (Boolean, String?, TerraError?) -> Unit {
    override fun invoke(success: Boolean, data: String?, err: TerraError?) {
        // Only a successful call not sent to a webhook is normalized, and data must then be
        // non-null or the !! throws.
        if (success && !toWebhook) {
            manager.normalizeData(
                data!!,
                type.name.lowercase(Locale.ROOT),
                "body",
                TerraBodyDataPayload::class.java,
                completion
            )
        } else {
            // Failures and webhook requests get the raw string, possibly null, wrapped unparsed
            // along with err.
            completion(success, TerraBodyDataPayload(data = data), err)
        }
    }
}
