package co.dalnorex.terra

internal class AuthStatusCallback(private val callback: ((Boolean) -> Unit)): (Any?) -> Unit{
    override fun invoke(p1: Any?) {
        if ((p1 as? TerraManager.BaseResponse)?.status == "success") {
            callback(true)
        }
        else {
            callback(false)
        }
    }
}
