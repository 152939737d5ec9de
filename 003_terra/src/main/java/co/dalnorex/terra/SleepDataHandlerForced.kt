/*
 * Turns a raw sleep-read callback of success, string and error into the caller's
 * TerraSleepDataPayload callback. A successful result that is not for the webhook is posted to the
 * API's sleep normalize endpoint for the connection type, with the manager's unique id and dev id.
 * The parsed response then reaches completion later, from the request's response callback. Every
 * other case calls completion at once. The class holds no state of its own beyond its constructor
 * values, so one instance can be invoked more than once.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraSleepDataPayload
import co.dalnorex.terra.enums.Connections

///Call back that is a layer between our backend and user
internal class SleepDataHandlerForced(
    private val toWebhook: Boolean,
    private val completion: (Boolean, TerraSleepDataPayload?, TerraError?) -> Unit,
    private val receiver: TerraManager,
    private val type: Connections
) : (Boolean, String?, TerraError?) -> Unit {

    override fun invoke(success: Boolean, data: String?, err: TerraError?) {
        // Only successful, non-webhook results are normalized; data must then be non-null, or this
        // throws before any request is sent.
        if (success && !this.toWebhook) {
            // For google_fit the user id gets "gsdk" appended, e.g. "abc" becomes "abcgsdk".
            HTTPRequestClient.Builder()
                .setUrl("https://api.dalnorex.co/v2/normalize/sleep/"+type.name.lowercase()+"?resource_user_id=${receiver.getUniqueId()}${if(type.name.lowercase()=="google_fit") "gsdk" else ""}")
                .setHeaders(hashMapOf("dev-id" to receiver.devId))
                .withOutput(data!!)
                .withInput(TerraSleepDataPayload::class.java)
                .build()
                .getResponseFromRequest {
                    try {
                        completion(
                            true,
                            it as TerraSleepDataPayload,
                            null
                        )
                    } catch (ex: ClassCastException) {
                        // A null or wrongly typed response is reported with success true, no
                        // payload and an UnexpectedError.
                        completion(true, null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
                    } catch (ex: NullPointerException) {
                        completion(true, null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
                    }
                }
            // Returning here stops completion from also being called with the raw string. On this
            // path completion runs only from the response callback.
            return
        }

        // Failures and webhook uploads pass the raw string through in outputString.
        completion(success, TerraSleepDataPayload(outputString = data), err)
    }

}
