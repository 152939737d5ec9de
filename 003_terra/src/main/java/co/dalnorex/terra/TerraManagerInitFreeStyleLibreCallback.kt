/*
 * Turns the result of an init-user request into a completion call for the FreeStyle Libre flow. A
 * null result reports NoInternet, and a result carrying a message reports the manager's mapped
 * error. Otherwise the flow saves flags and the developer id, then registers the user. Each path
 * counts down the optional latch after completion, so a waiting thread is released whatever the
 * outcome.
 */
package co.dalnorex.terra

import android.content.Context
import co.dalnorex.terra.models.InitUserModel
import co.dalnorex.terra.models.Users
import java.util.concurrent.CountDownLatch

internal class TerraManagerInitFreeStyleLibreCallback(
    private val completion: (Boolean, TerraError?) -> Unit,
    private val latch: CountDownLatch?, private val terraManager: TerraManager,
    private val startIntent: String?,
    private val context: Context
) :
    Function1<Any?, Unit> {
    private fun onResult(result: Any?) {
        if (result == null)
        {
            completion(false, NoInternet())
            latch?.countDown()
            return
        }

        val configs = result as InitUserModel

        if (configs.message != null)
        {
            completion(false, terraManager.handleInitConnectionError(configs.message!!))
            latch?.countDown()
            return
        }

        terraManager.preferences.edit().putBoolean("co.dalnorex.terra.fslsdk",true).apply()
        // The scan intent is written only when one was given, so a null startIntent leaves any
        // value already stored under that key.
        startIntent?.let { terraManager.preferences.edit().putString("co.dalnorex.terra.fslsdkscan",it).apply() }

        val preferencesDev = context.getSharedPreferences(
            "co.dalnorex.terra.prefs", Context.MODE_PRIVATE
        )
        preferencesDev.edit().putString("co.dalnorex.dev.id",terraManager.devId).apply()

        TerraManager.users.add(
            Users(
                configs.user_id!!,
                "FREESTYLELIBRESDK"
            )
        )

        completion(true, null)
        latch?.countDown()
    }

    override fun invoke(result: Any?) {
        onResult(result)
    }
}
