/*
 * Sleep callback that ignores its success flag, payload and error.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraSleepDataPayload

/**
 * It does nothing on any input.
 */
internal object SleepNoOpHandler : (Boolean, TerraSleepDataPayload?, TerraError?) -> Unit {
    override fun invoke(success: Boolean, payload: TerraSleepDataPayload?, err: TerraError?) {
    }
}
