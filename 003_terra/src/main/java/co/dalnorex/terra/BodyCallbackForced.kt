/*
 * Turns a raw body-data callback into a typed completion. Failures and webhook mode are forwarded
 * as raw strings. Otherwise the data is normalized by the server, and each server outcome reports
 * success as true.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.enums.Connections

internal class BodyCallbackForced(val toWebhook: Boolean, val completion: (success: Boolean, payload: TerraBodyDataPayload?, e: TerraError?) -> Unit, val terraManager: TerraManager, val type: Connections): Function3<Boolean, String?, TerraError?, Unit> {
  override fun invoke(success: Boolean, data: String?, err: TerraError?) {
    // No request happens on this branch; err and success are forwarded as given.
    if (!success || toWebhook) {
      completion(success, TerraBodyDataPayload(data = data), err)
      return
    }

    // The dev-id header carries terraManager.devId, and a null data makes data!! throw here.
    HTTPRequestClient
      .Builder()
      .setUrl("https://api.dalnorex.co/v2/normalize/body/${type.name.lowercase()}?resource_user_id=${terraManager.getUniqueId()}${if(type.name.lowercase() == "google_fit") "gsdk" else ""}")
      .setHeaders(hashMapOf("dev-id" to terraManager.devId))
      .withOutput(data!!)
      .withInput(TerraBodyDataPayload::class.java)
      .build()
      .getResponseFromRequest {
        try {
          // A null or mistyped reply is caught below, giving a null payload plus UnexpectedError.
          val payload = it as TerraBodyDataPayload
          completion(true, payload, null)
        } catch (e: ClassCastException) {
          completion(true, null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
        } catch (e: NullPointerException) {
          completion(true, null, UnexpectedError("Unexpected Error occurred while parsing data from server"))
        }
      }
  }
}
