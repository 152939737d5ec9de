/*
 * Completes a Health Connect user initialisation. A null result reports NoInternet, and a result
 * carrying a message reports the error that terraManager maps from it. Any other result registers
 * the user, merges the requested custom permission names into the stored set and builds the
 * HealthConnect instance. The optional latch is counted down on both failure paths. On success,
 * the latch and the completion are handed to HealthConnect instead.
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
    private val completion: TerraConnectionCallback,
    private val latch: CountDownLatch?,
    private val terraManager: TerraManager,
    private val resource: String,
    private val customPermissions: Set<CustomPermissions>,
    private val context: Context,
    private val hcPermissions: Optional<Set<String>>,
) : Function1<Any?, Unit> {
    override fun invoke(result: Any?) {
        result ?: run {
            completion.invoke(false, NoInternet())
            latch?.countDown()
            return
        }
        // Any non-null result other than an InitUserModel throws ClassCastException here.
        result as InitUserModel
        result.message?.let {
            completion.invoke(false, terraManager.handleInitConnectionError(it))
            latch?.countDown()
            return
        }

        // A missing stored set is read as empty, so the first initialisation merges against
        // nothing.
        val currentPermissions =
            terraManager.preferences.getStringSet(
                "co.dalnorex.googlefit.custom.permissions",
                emptySet(),
            ) ?: emptySet()

        // A missing user_id throws here, before the user is added or any permission names are
        // stored.
        TerraManager.users.add(Users(result.user_id!!, resource))
        // Stores the union with the earlier names so that none are lost; for example, stored {A}
        // plus requested {B} saves {A, B}.
        terraManager.preferences.edit().putStringSet(
            "co.dalnorex.googlefit.custom.permissions",
            customPermissions.stream().map { it.name }.collect(Collectors.toSet()).union(currentPermissions),
        ).apply()

        // Sets up the instance of google health connect
        terraManager.healthConnect =
            HealthConnect(
                context,
                terraManager.devId,
                hcPermissions.orElse(emptySet()),
                terraManager.healthConnectPermissionContract,
                terraManager.healthConnectPermissionContractAndroid14,
                latch,
                true,
                completion,
            )
    }
}
