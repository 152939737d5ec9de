/*
 * An activity payload completion that ignores all arguments, for callers that need no result.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraActivityDataPayload

internal object NoopActivityPayloadCallback: ((Boolean, TerraActivityDataPayload?, TerraError?) -> Unit) {
    override fun invoke(p1: Boolean, p2: TerraActivityDataPayload?, p3: TerraError?) {}
}
