/*
 * Base for payloads whose subclasses supply the reference, status and message fields.
 */
package co.dalnorex.terra.backend.models

abstract class TerraDataPayload {
    abstract var reference: String?
    abstract var status: String?
    abstract var message: String?

    fun largePayload(): TerraDataPayload{
        // Mutates this object in place and returns it for chaining.
        this.message = "Large request submitted. The data is being processed and will be sent to your webhook in chunks"
        this.status = "success"
        return this
    }
}
