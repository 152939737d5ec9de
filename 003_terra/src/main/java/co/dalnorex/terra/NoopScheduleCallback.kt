/*
 * A scheduling completion that ignores the outcome and any error.
 */
package co.dalnorex.terra

internal object NoopScheduleCallback: ((Boolean, TerraError?) -> Unit) {
    override fun invoke(success: Boolean, err: TerraError?) {}
}
