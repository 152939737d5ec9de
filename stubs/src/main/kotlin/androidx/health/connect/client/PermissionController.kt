// Stand-in for the Health Connect client library (androidx.health.connect.client): the permission
// side of the client and the contract that asks the user for permissions. The contract starts the
// Health Connect permission screen (an intent for the provider package) and reads back the set of
// permissions the user granted (see HealthConnectStandIn, which plays that screen here).
package androidx.health.connect.client

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

interface PermissionController {
    suspend fun getGrantedPermissions(): Set<String>

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createRequestPermissionResultContract(
            providerPackageName: String = HealthConnectClient.DEFAULT_PROVIDER_PACKAGE_NAME,
        ): ActivityResultContract<Set<String>, Set<String>> = RequestPermissionsContract(providerPackageName)
    }
}

private class RequestPermissionsContract(private val providerPackageName: String) :
    ActivityResultContract<Set<String>, Set<String>>() {
    /**
     * This always asks the provider package with this action, while the library's contract on
     * Android 14 and later uses the platform's permission request instead.
     */
    override fun createIntent(context: Context, input: Set<String>): Intent =
        Intent(HealthConnectStandIn.ACTION_REQUEST_PERMISSIONS)
            .setPackage(providerPackageName)
            .putExtra(HealthConnectStandIn.EXTRA_PERMISSIONS, input.toTypedArray())

    override fun parseResult(resultCode: Int, intent: Intent?): Set<String> =
        intent?.getStringArrayExtra(HealthConnectStandIn.EXTRA_GRANTED_PERMISSIONS)?.toSet() ?: emptySet()
}
