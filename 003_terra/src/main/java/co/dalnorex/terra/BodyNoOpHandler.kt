/*
 * A single shared instance that fits any parameter typed as a three-argument body completion.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraBodyDataPayload

/**
 * Does nothing, so a body result can be discarded.
 */
internal object BodyNoOpHandler : Function3<Boolean, TerraBodyDataPayload?, TerraError?, Unit> {
  /**
   * All three arguments are dropped, including a non-null error.
   */
  override fun invoke(success: Boolean, payload: TerraBodyDataPayload?, err: TerraError?) {
  }
}
