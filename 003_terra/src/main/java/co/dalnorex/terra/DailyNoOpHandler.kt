/*
 * A single shared instance that fits any parameter typed as a three-argument daily completion.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraDailyDataPayload

/**
 * Does nothing, so a daily result can be discarded.
 */
internal object DailyNoOpHandler : Function3<Boolean, TerraDailyDataPayload?, TerraError?, Unit> {
  /**
   * All three arguments are dropped, including a non-null error.
   */
  override fun invoke(success: Boolean, payload: TerraDailyDataPayload?, err: TerraError?) {
  }
}
