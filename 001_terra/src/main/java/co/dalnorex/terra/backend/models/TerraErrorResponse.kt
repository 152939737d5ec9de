/*
 * Carries a failed request's result as a payload, defaulting status to error and reference to
 * null.
 */
package co.dalnorex.terra.backend.models

data class TerraErrorResponse(override var reference: String? = null,
                         override var status: String? = "error",
                         override var message: String? = "An error occured while making the request") 
    : TerraDataPayload()
