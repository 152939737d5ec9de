/*
 * Reports true only for a TerraManager.BaseResponse whose status is "success"; null or any other
 * result reports false.
 */
package co.dalnorex.terra

internal class AuthStatusCallback(private val callback: ((Boolean) -> Unit)): (Any?) -> Unit{
    override fun invoke(result: Any?) {
        if ((result as? TerraManager.BaseResponse)?.status == "success") {
            callback(true)
        }
        else {
            callback(false)
        }
    }
}
