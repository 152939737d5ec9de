/*
 * Completion that ignores both the success flag and the error.
 */
package co.dalnorex.terra

internal object NoOpCallback: (Boolean, TerraError?) -> Unit {

    override fun invoke(success: Boolean, error: TerraError?) { }

}
