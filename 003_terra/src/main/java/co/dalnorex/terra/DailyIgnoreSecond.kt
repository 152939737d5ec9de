package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraDailyDataPayload

/**
 * Does nothing, so a daily result can be discarded.
 */
internal object DailyIgnoreSecond : Function3<Boolean, TerraDailyDataPayload?, TerraError?, Unit> {
  override fun invoke(p1: Boolean, p2: TerraDailyDataPayload?, p3: TerraError?) {
  }
}
