package co.dalnorex.terra

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.Permissions
import co.dalnorex.terra.models.Users
import co.dalnorex.terra.sensors.StepWorker
import com.google.gson.Gson
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The SDK's manager for one developer on this device: connects users to their sources and gets
 * their data. Made by Terra.instance through createInstance.
 */
class TerraManager private constructor(
    val devId: String,
    private val context: Context,
    private val referenceId: String?,
) {

    val preferences: SharedPreferences =
        context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)

    /**
     * The data types the developer's scopes allow.
     */
    var permissions: Set<Permissions> = setOf()
        private set

    /**
     * Milliseconds between two background fetches of each type.
     */
    var bodyTimer = EIGHT_HOURS
        private set
    var sleepTimer = EIGHT_HOURS
        private set
    var dailyTimer = EIGHT_HOURS
        private set
    var nutritionTimer = EIGHT_HOURS
        private set
    var activityTimer = EIGHT_HOURS
        private set

    @SuppressLint("HardwareIds")
    fun getUniqueId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * The error for the message the init-user request answered with.
     */
    fun handleInitConnectionError(message: String): TerraError {
        val text = message.lowercase()
        return when {
            "limit" in text -> UserLimitExceeded(message)
            "unauthori" in text || "token" in text -> Unauthorised(message)
            "resource" in text -> UnSupportedResource(message)
            else -> UnexpectedError(message)
        }
    }

    /**
     * Sends raw data of one type from one resource to the API's normalize endpoint; the completion
     * gets the payload parsed into payloadClass.
     */
    fun <T> normalizeData(
        data: String,
        resource: String,
        dataType: String,
        payloadClass: Class<T>,
        completion: (Boolean, T, TerraError?) -> Unit
    ) {
        HTTPRequestClient.Builder()
            .setUrl("$BASE_URL/normalize/$dataType/$resource?resource_user_id=${getUniqueId()}${resourceToIdEndings(resource)}")
            .setHeaders(hashMapOf("dev-id" to devId))
            .withOutput(data)
            .withInput(payloadClass)
            .build()
            .getResponseFromRequest(TerraManagerNormalizeDataCallback { value, error ->
                @Suppress("UNCHECKED_CAST")
                if (error != null) completion(true, null as T, error)
                else completion(true, payloadClass.cast(value!!) as T, null)
            })
    }

    /**
     * Asks the API whether it knows this device's user of the connection; completion gets the
     * answer, false also when the API cannot be reached.
     */
    fun checkAuth(connection: Connections, completion: (Boolean) -> Unit = AthleteIgnoreCallback) {
        val resource = connection.name.lowercase()
        HTTPRequestClient.Builder()
            .setUrl("$BASE_URL/auth/$resource/check_auth?resource_user_identifier=${getUniqueId()}${resourceToIdEndings(resource)}")
            .method("POST")
            .setHeaders(hashMapOf("dev-id" to devId))
            .withInput(BaseResponse::class.java)
            .build()
            .getResponseFromRequest(AuthStatusCallback(completion))
    }

    /**
     * An API answer read for its status only.
     */
    data class BaseResponse(val status: String? = null)

    /**
     * Takes the developer's state from the API: scopes, timers and the users already connected on
     * this device.
     */
    private fun onInitialised(result: InitialiseSDKModel?, completion: (TerraManager?, TerraError?) -> Unit) {
        if (result == null) {
            completion(null, NoInternet())
            return
        }
        if (result.status != "success") {
            completion(null, Unauthorised("The API refused dev id $devId"))
            return
        }
        permissions = Permissions.fromScopes(result.scopes)
        // The API lists the intervals, in minutes, in the order of the timer keys in Constants.kt.
        val intervals = result.webhook_intervals.map { it * 60_000L }
        intervals.getOrNull(0)?.let { bodyTimer = it }
        intervals.getOrNull(1)?.let { sleepTimer = it }
        intervals.getOrNull(2)?.let { dailyTimer = it }
        intervals.getOrNull(3)?.let { nutritionTimer = it }
        intervals.getOrNull(4)?.let { activityTimer = it }
        preferences.edit()
            .putString(DEVID, devId)
            .putLong(BODY_TIMER, bodyTimer)
            .putLong(SLEEP_TIMER, sleepTimer)
            .putLong(DAILY_TIMER, dailyTimer)
            .putLong(NUTRITION_TIMER, nutritionTimer)
            .putLong(ACTIVITY_TIMER, activityTimer)
            .apply()
        result.users.forEach { user ->
            users.add(user)
            restoreConnection(user)
        }
        completion(this, null)
    }

    /**
     * Reconnects a user that the API says is already connected on this device.
     */
    private fun restoreConnection(user: Users) {
        when (Connections.fromResource(user.resource)) {
            else -> {}
        }
    }

    companion object {
        /**
         * The users connected through this SDK in this process.
         */
        val users: MutableSet<Users> = Collections.synchronizedSet(LinkedHashSet())

        val gson = Gson()

        /**
         * True while a FreeStyle Libre sensor is being read, so only one scan runs at a time.
         */
        val sensorScanning = AtomicBoolean(false)

        /**
         * What the API appends to the device id to tell the user of one resource apart.
         */
        fun resourceToIdEndings(resource: String): String = when (resource) {
            "google_fit" -> "gsdk"
            else -> ""
        }

        fun createInstance(
            devId: String,
            context: Context,
            referenceId: String?,
            completion: (TerraManager?, TerraError?) -> Unit
        ): TerraManager {
            val manager = TerraManager(devId, context, referenceId)
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.Builder(StepWorker::class.java).build())
            InitialiseSDK(devId, context).initialiseSDK { manager.onInitialised(it, completion) }
            return manager
        }
    }
}
