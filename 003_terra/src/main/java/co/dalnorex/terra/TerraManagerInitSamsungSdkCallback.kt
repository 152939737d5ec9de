/*
 * Handles the init-user result for the Samsung Health flow. Unlike the other init callbacks it
 * holds no latch, so each outcome is reported only through completion. Null results give
 * NoInternet, and results carrying a message give the manager's mapped error. On success the user
 * is registered as SAMSUNG and the requested custom permission names are added to the stored set.
 * A SamsungHealthStoreManager is then built with the given permissions (empty if none), the flag
 * true and completion, which leaves the final report to it.
 */
package co.dalnorex.terra

import android.content.Context
import co.dalnorex.terra.enums.CustomPermissions
import co.dalnorex.terra.models.InitUserModel
import co.dalnorex.terra.models.Users
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey
import java.util.Optional
import java.util.stream.Collectors

internal class TerraManagerInitSamsungSdkCallback(
    private val completion: (Boolean, TerraError?) -> Unit,
    private val terraManager: TerraManager,
    private val customPermissions: Set<CustomPermissions>,
    private val context: Context,
    private val samsungHealthSdkPermissions: Optional<Set<PermissionKey>>,
) :
    Function1<Any?, Unit> {
    private fun onResult(result: Any?) {
        if (result == null)
        {
            completion(false, NoInternet())
            return
        }

        val configs = result as InitUserModel

        if (configs.message != null)
        {
            completion(false, terraManager.handleInitConnectionError(configs.message!!))
            return
        }

        val currentPermissions =
            terraManager.preferences.getStringSet(
                "co.dalnorex.samsung.sdk.custom.permissions",
                setOf()
            )
                ?: setOf()

        TerraManager.users.add(
            Users(
                configs.user_id!!, "SAMSUNG"
            )
        )
        // Because the stored set is a union with the earlier one, repeated inits only ever add
        // names and never remove them.
        terraManager.preferences.edit()
            .putStringSet(
                "co.dalnorex.samsung.sdk.custom.permissions",
                customPermissions.stream().map { it.name }
                    .collect(Collectors.toSet()).union(currentPermissions)
            )
            .apply()
        terraManager.samsungHealthStoreManager =
            SamsungHealthStoreManager(
                context,
                terraManager.devId,
                samsungHealthSdkPermissions.orElse(setOf()),
                true,
                completion
            )
    }

    override fun invoke(result: Any?) {
        onResult(result)
    }
}
