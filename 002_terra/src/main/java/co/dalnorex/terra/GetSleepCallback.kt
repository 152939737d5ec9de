/*
 * Bridges a Health Connect sleep read, delivered as a raw string, to the developer's typed
 * completion. Successful non-webhook reads are normalized through manager as "sleep" data, and all
 * other outcomes are wrapped unparsed in a TerraSleepDataPayload.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraSleepDataPayload
import co.dalnorex.terra.enums.Connections
import java.util.Locale

internal class GetSleepCallback (
    private val toWebhook: Boolean,
    private val completion: (Boolean, TerraSleepDataPayload, TerraError?) -> Unit,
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
                "sleep",
                TerraSleepDataPayload::class.java,
                completion
            )
        } else {
            // Failures and webhook requests get the raw string, possibly null, wrapped unparsed
            // along with err.
            completion(success, TerraSleepDataPayload(data = data), err)
        }
    }
}
