package co.dalnorex.terra

import android.content.Context
import android.content.Intent

import androidx.health.connect.client.HealthConnectClient

import co.dalnorex.terra.enums.DataTypes
import co.dalnorex.terra.models.Update

class Terra private constructor() {

    var terra: TerraManager? = null
    companion object {

        /**
         * The one shared holder, so a later call to instance replaces the stored manager.
         */
        private val terraInterface: Terra = Terra()

        /**
         * Shared by the whole process, so assigning it replaces any earlier handler.
         */
        var updateHandler: ((DataTypes, Update) -> Unit)? = null

        /**
         * Async function to create an instance of the Terra object.
         *
         * @param devId     The developer id connected to your dashboard account.
         * @param referenceId An optional reference_id, e.g. a uuid or other static identifier which you use within your system
         * @param context   The current application context.
         * @param completion Receives the initialised Terra object and an associated error.
         */
        fun instance(
            devId: String,
            referenceId: String?,
            context: Context,
            completion: ((TerraManager?, TerraError?) -> Unit)
        ) {
            // The manager is stored from the return value, and the completion also receives it.
            terraInterface.terra = TerraManager.createInstance(
                devId,
                context,
                referenceId
            ) { manager, error -> completion(manager, error) }
        }

         fun isHealthConnectAvailable(context: Context): Boolean {
             return HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
        }

         fun openHealthConnect(context: Context) {
             // A new task, so that an application context can start it too.
             context.startActivity(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        fun disconnect(userId: String, devId: String, xAPIKey: String) {
            // Fire-and-forget: nothing is parsed or reported back, so callers cannot tell whether
            // deauthentication succeeded.
            HTTPRequestClient.Builder().setUrl("$BASE_URL/auth/deauthenticateUser?user_id=$userId")
                .method("DELETE").setHeaders(
                    hashMapOf(
                        "dev-id" to devId,
                        "x-api-key" to xAPIKey
                    )
                ).build().executeRequest()
        }
    }
}
