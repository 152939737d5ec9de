/*
 * Callback for connection-setup results that ignores both arguments.
 */
package co.dalnorex.terra

internal object InitConnectionNoOpHandler : (Boolean, TerraError?) -> Unit {
    override fun invoke(success: Boolean, err: TerraError?) {
    }
}
