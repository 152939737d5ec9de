package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraBodyDataPayload

/**
 * Does nothing, so a body result can be discarded.
 */
internal object BodyIgnoreSecond : Function3<Boolean, TerraBodyDataPayload?, TerraError?, Unit> {
  override fun invoke(p1: Boolean, p2: TerraBodyDataPayload?, p3: TerraError?) {
  }
}
