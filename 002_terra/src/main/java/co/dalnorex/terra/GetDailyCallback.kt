/*
 * Turns the raw string from a Health Connect daily read into the developer's typed answer. A
 * successful read not bound for a webhook goes to manager.normalizeData as "daily" data, and every
 * other outcome is wrapped unparsed in a TerraDailyDataPayload.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.enums.Connections
import java.util.Locale

internal class GetDailyCallback (
    private val toWebhook: Boolean,
    private val completion: (Boolean, TerraDailyDataPayload, TerraError?) -> Unit,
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
                "daily",
                TerraDailyDataPayload::class.java,
                completion
            )
        } else {
            // Failures and webhook requests get the raw string, possibly null, wrapped unparsed
            // along with err.
            completion(success, TerraDailyDataPayload(data = data), err)
        }
    }
}
