/*
 * Completes a Samsung Health SDK user initialisation the same way. A null result reports
 * NoInternet, and a message reports the error mapped by terraManager. Otherwise the user is
 * registered under the fixed resource "SAMSUNG", and the custom permission names are merged under
 * this SDK's own preferences key. Then SamsungHealthStoreManager is built with the requested SDK
 * permissions, or an empty set when none were given. There is no latch, so on failure the
 * completion callback is the only signal.
 */
package co.dalnorex.terra

import android.content.Context
import co.dalnorex.terra.enums.CustomPermissions
import co.dalnorex.terra.models.InitUserModel
import co.dalnorex.terra.models.Users
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import com.samsung.android.sdk.health.data.permission.Permission
import java.util.Optional
import java.util.stream.Collectors

internal class TerraManagerInitSamsungSDKCallback(
    private val completion: TerraConnectionCallback,
    private val terraManager: TerraManager,
    private val customPermissions: Set<CustomPermissions>,
    private val context: Context,
    private val samsungHealthSdkPermissions: Optional<Set<Permission>>,
) : Function1<Any?, Unit> {
    override fun invoke(result: Any?) {
        result ?: run {
            completion.invoke(false, NoInternet())
            return
        }
        // Any non-null result other than an InitUserModel throws ClassCastException here.
        result as InitUserModel
        result.message?.let {
            completion.invoke(false, terraManager.handleInitConnectionError(it))
            return
        }

        val currentPermissions =
            terraManager.preferences.getStringSet(
                "co.dalnorex.samsung.sdk.custom.permissions",
                emptySet(),
            ) ?: emptySet()

        // A missing user_id throws here, before anything is stored.
        TerraManager.users.add(Users(result.user_id!!, "SAMSUNG"))
        // Merges with the names saved earlier; for example, stored {A} plus requested {B} saves
        // {A, B}.
        terraManager.preferences.edit().putStringSet(
            "co.dalnorex.samsung.sdk.custom.permissions",
            customPermissions.stream().map { it.name }.collect(Collectors.toSet()).union(currentPermissions),
        ).apply()

        // Sets up the instance of samsung health store
        terraManager.samsungHealthStoreManager =
            SamsungHealthStoreManager(
                context,
                terraManager.devId,
                samsungHealthSdkPermissions.orElse(emptySet()),
                true,
                completion,
            )
    }
}
