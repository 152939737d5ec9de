/*
 * Turns a raw body-data callback into a typed completion. Failures and webhook mode are forwarded
 * unparsed. On success the string is sent to the body normalization endpoint, and the server's
 * parsed payload is returned.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.enums.Connections

internal class BodyCallback(val toWebhook: Boolean, val completion: (success: Boolean, payload: TerraBodyDataPayload?, e: TerraError?) -> Unit, val terraManager: TerraManager, val type: Connections): Function3<Boolean, String?, TerraError?, Unit> {
  override fun invoke(success: Boolean, data: String?, err: TerraError?) {
    // Failure or webhook mode: the raw string is wrapped unparsed, and err passes through.
    if (!success || toWebhook) {
      completion(success, TerraBodyDataPayload(data = data), err)
      return
    }

    // Data must be non-null on this path, since data!! throws before any request is built.
    HTTPRequestClient
      .Builder()
      .setUrl("https://api.dalnorex.co/v2/normalize/body/${type.name.lowercase()}?resource_user_id=${terraManager.getUniqueId()}${if(type.name.lowercase() == "google_fit") "gsdk" else ""}")
      .setHeaders(hashMapOf("dev-id" to terraManager.devId))
      .withOutput(data!!)
      .withInput(TerraBodyDataPayload::class.java)
      .build()
      .getResponseFromRequest {
        try {
          val payload = it as TerraBodyDataPayload
          // The early return has already handled failure, so success is always true here, and
          // every outcome below reports true.
          completion(success, payload, null)
        } catch (e: ClassCastException) {
          completion(success, null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
        } catch (e: NullPointerException) {
          completion(success, null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
        }
      }
  }
}
