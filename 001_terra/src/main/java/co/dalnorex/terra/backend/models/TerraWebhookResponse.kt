/*
 * Carries a webhook delivery result as a payload, defaulting status to success.
 */
package co.dalnorex.terra.backend.models

data class TerraWebhookResponse(override var reference: String? = null, 
                                override var status: String? = "success",
                                override var message: String? = "Data sent to webhook", 
                                var type: String? = "sent_to_webhook",
                                var user: TerraUser? = null) 
    : TerraDataPayload()
