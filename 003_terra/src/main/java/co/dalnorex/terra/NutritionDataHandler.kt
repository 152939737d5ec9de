/*
 * Adapts a raw result callback into a typed nutrition callback. It normalizes the raw string
 * through the nutrition endpoint only when the call succeeded and webhook delivery is off. In
 * every other case it wraps the string unparsed and passes the error through.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraNutritionDataPayload
import co.dalnorex.terra.enums.Connections

///Call back that is a layer between our backend and user
internal class NutritionDataHandler(
    private val toWebhook: Boolean,
    private val completion: (Boolean, TerraNutritionDataPayload?, TerraError?) -> Unit,
    private val receiver: TerraManager,
    private val type: Connections
) : (Boolean, String?, TerraError?) -> Unit {

    /**
     * If success is true and toWebhook is false, data must not be null, or !! throws before any
     * request is built.
     */
    override fun invoke(success: Boolean, data: String?, err: TerraError?) {
        if (success && !this.toWebhook) {
            // The query id gets the "gsdk" suffix only when the lowercased type name is
            // google_fit.
            HTTPRequestClient.Builder()
                .setUrl("https://api.dalnorex.co/v2/normalize/nutrition/"+type.name.lowercase()+"?resource_user_id=${receiver.getUniqueId()}${if(type.name.lowercase()=="google_fit") "gsdk" else ""}")
                .setHeaders(hashMapOf("dev-id" to receiver.devId))
                .withOutput(data!!)
                .withInput(TerraNutritionDataPayload::class.java)
                .build()
                .getResponseFromRequest {
                    // Both catches below report the same parse error instead of throwing inside
                    // the response callback.
                    try {
                        completion(
                            success,
                            it as TerraNutritionDataPayload,
                            null
                        )
                    } catch (ex: ClassCastException) {
                        // success is known to be true here, so the payload is null but the flag is
                        // true.
                        completion(success, null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
                    } catch (ex: NullPointerException) {
                        completion(success, null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
                    }
                }
            // Without this return, completion would also run with the unparsed payload.
            return
        }

        // This path is taken when success is false or toWebhook is true, with data left as the raw
        // string.
        completion(success, TerraNutritionDataPayload(outputString = data), err)
    }

}
