/*
 * Handles the init-user result for the Health Connect flow. Null results and results carrying a
 * message end with completion(false, ...) and a latch countdown. On success the user is registered
 * under the given resource, and the requested custom permission names are merged into those
 * already stored. A HealthConnect instance is then built and receives the latch and completion, so
 * this success path neither reports nor counts down itself.
 */
package co.dalnorex.terra

import android.content.Context
import co.dalnorex.terra.enums.CustomPermissions
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.models.InitUserModel
import co.dalnorex.terra.models.Users
import java.util.Optional
import java.util.concurrent.CountDownLatch
import java.util.stream.Collectors

internal class TerraManagerInitHealthConnectCallback(
    private val completion: (Boolean, TerraError?) -> Unit,
    private val latch: CountDownLatch?, private val terraManager: TerraManager,
    private val resource: String,
    private val customPermissions: Set<CustomPermissions>,
    private val context: Context,
    private val hcPermissions: Optional<Set<String>>
) :
    Function1<Any?, Unit> {
    private fun onResult(result: Any?) {
        if (result == null)
        {
            completion(false, NoInternet())
            latch?.countDown()
            return
        }

        val configs = result as InitUserModel?
        if (configs!!.message != null)
        {
            completion(false, terraManager.handleInitConnectionError(configs.message!!))
            latch?.countDown()
            return
        }

        // A missing key or a null set is treated as empty, so the union below always has a set to
        // merge with.
        val currentPermissions =
            terraManager.preferences.getStringSet(
                "co.dalnorex.googlefit.custom.permissions",
                setOf()
            )
                ?: setOf()

        TerraManager.users.add(
            Users(
                configs.user_id!!, resource
            )
        )
        // Saving the union keeps names from earlier inits; for example, stored {A} plus requested
        // {B} saves {A, B}, and duplicates collapse.
        terraManager.preferences.edit()
            .putStringSet(
                "co.dalnorex.googlefit.custom.permissions",
                customPermissions.stream().map { it.name }
                    .collect(Collectors.toSet()).union(currentPermissions)
            )
            .apply()
        terraManager.healthConnect =
            HealthConnect(
                context,
                terraManager.devId,
                hcPermissions.orElse(setOf()),
                terraManager.healthConnectPermissionContract,
                latch, completion
            )
    }

    override fun invoke(result: Any?) {
        onResult(result)
    }
}
