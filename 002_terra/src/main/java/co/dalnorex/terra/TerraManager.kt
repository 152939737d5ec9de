/*
 * Holds one developer's SDK state on a device and routes connection and data requests to each
 * source. createInstance builds the manager, queues a one-time StepWorker and asks InitialiseSDK
 * for the developer's state; onInitialised then stores scopes and intervals in shared preferences
 * and rebuilds the link of each user the API already knows. initConnection registers a user
 * through the API with the developer's token, and a source-specific callback then sets up the link
 * and its scheduling. The get methods pick healthConnect or samsungHealthStoreManager by
 * connection and pass an adapter that normalizes non-webhook results; a missing link or an
 * unsupported source gets an error at once.
 */
package co.dalnorex.terra

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.health.connect.client.PermissionController
import androidx.work.Constraints
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.backend.models.TerraNutritionDataPayload
import co.dalnorex.terra.backend.models.TerraSleepDataPayload
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.CustomPermissions
import co.dalnorex.terra.enums.Permissions
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.models.InitUserModel
import co.dalnorex.terra.models.Users
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.samsung.enums.HealthDataTypes
import co.dalnorex.terra.sensors.StepWorker
import com.google.gson.Gson
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey
import java.net.URLEncoder
import java.util.Collections
import java.util.Date
import java.util.Optional
import java.util.concurrent.CountDownLatch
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

    /**
     * Private to the app. onInitialised writes the dev id and the five timers here, and
     * restoreConnection reads each source's chosen CustomPermissions names from it under
     * per-source keys.
     */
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
    /**
     * Like bodyTimer, each timer keeps EIGHT_HOURS until onInitialised finds an entry at its index
     * in the API's interval list.
     */
    var sleepTimer = EIGHT_HOURS
        private set
    var dailyTimer = EIGHT_HOURS
        private set
    var nutritionTimer = EIGHT_HOURS
        private set
    var activityTimer = EIGHT_HOURS
        private set

    /**
     * The Health Connect link of the user connected through Health Connect or Google Fit.
     */
    var healthConnect: HealthConnect? = null

    /**
     * Ask the user for Health Connect permissions: through the Health Connect app before Android
     * 14, through the system's Health Connect from Android 14 on.
     */
    val healthConnectPermissionContract = PermissionController.createRequestPermissionResultContract()
    /**
     * HealthConnect chooses between the two contracts by Build.VERSION.SDK_INT when it connects,
     * and uses this one from SDK 34 on.
     */
    val healthConnectPermissionContractAndroid14 =
        PermissionController.createRequestPermissionResultContract("com.google.android.healthconnect.controller")

    /**
     * The connection to Samsung Health, once a Samsung user is connected or restored.
     */
    var samsungHealthStoreManager: SamsungHealthStoreManager? = null

    /**
     * ANDROID_ID is the user's key with the API. It is the resource_user_identifier of init and
     * check_auth calls, and, with resourceToIdEndings appended, the resource_user_id of normalize
     * calls.
     */
    @SuppressLint("HardwareIds")
    fun getUniqueId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * The error for the message the init-user request answered with.
     */
    fun handleInitConnectionError(message: String): TerraError {
        // Lowercasing makes the keyword match case-insensitive, and the first matching branch
        // wins: "Token limit reached" gives UserLimitExceeded, not Unauthorised, and "unauthori"
        // catches both "unauthorized" and "unauthorised".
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
        // For resource "google_fit", type "sleep" and id "abc", the URL ends in
        // /normalize/sleep/google_fit?resource_user_id=abcgsdk. The raw data is the request body,
        // and the answer is parsed as payloadClass. The completion always gets true first, so only
        // its error tells a failure from a success.
        HTTPRequestClient.Builder()
            .setUrl("$BASE_URL/normalize/$dataType/$resource?resource_user_id=${getUniqueId()}${resourceToIdEndings(resource)}")
            .setHeaders(hashMapOf("dev-id" to devId))
            .withOutput(data)
            .withInput(payloadClass)
            .build()
            .getResponseFromRequest(TerraManagerNormalizeDataCallback { value, error ->
                @Suppress("UNCHECKED_CAST")
                if (error != null) completion(true, null as T, error)
                else completion(true, payloadClass.cast(value!!), null)
            })
    }

    /**
     * Asks the API whether it knows this device's user of the connection; completion gets the
     * answer, false also when the API cannot be reached.
     */
    fun checkAuth(connection: Connections, completion: (Boolean) -> Unit = AthleteIgnoreCallback) {
        // The path segment is the enum name lowercased; for example, SAMSUNG gives samsung.
        val resource = connection.name.lowercase()
        // A POST with no body: the answer is read as BaseResponse and handed to AuthStatusCallback
        // together with completion.
        HTTPRequestClient.Builder()
            .setUrl("$BASE_URL/auth/$resource/check_auth?resource_user_identifier=${getUniqueId()}")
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
     * Connects this device's user of a source: the API registers the user (authorised by the token
     * the developer's backend issued), then the source is set up and, with schedulerOn, synced in
     * the background.
     */
    fun initConnection(
        connection: Connections,
        token: String,
        context: Context,
        customPermissions: Set<CustomPermissions> = setOf(),
        schedulerOn: Boolean = true,
        startIntent: String? = null,
        completion: (Boolean, TerraError?) -> Unit = InitConnectionNoOpHandler,
    ) {
        /**
         * The same init-user request serves every source; each branch sends it with the callback
         * that sets up that source once the API has answered.
         */
        val request = initUserRequest(connection, token)
        when (connection) {
            Connections.HEALTH_CONNECT, Connections.GOOGLE_FIT -> request.getResponseFromRequest(
                TerraManagerInitHealthConnectCallback(
                    { success, error ->
                        users.lastOrNull { it.resource == connection.resource }?.let {
                            // Scheduling needs a user of this resource in users by the time the
                            // callback answers; lastOrNull takes the latest one added, since users
                            // keeps insertion order. With no such user, nothing is scheduled, but
                            // completion still runs.
                            ScheduleMimicCallback(schedulerOn, Constraints.NONE, it, this, WorkManager.getInstance(context))(success, error)
                        }
                        completion(success, error)
                    },
                    null,
                    this,
                    connection.resource,
                    customPermissions,
                    context,
                    Optional.of(healthConnectPermissions(customPermissions)),
                )
            )
            Connections.SAMSUNG -> {
                // The store answers on its own thread: the lock holds the answer back until the
                // callback has set samsungHealthStoreManager.
                val lock = Any()
                val callback = TerraManagerInitSamsungSdkCallback(
                    { success, error ->
                        synchronized(lock) {
                            PeriodicSchedulersCallback(schedulerOn, this, Constraints.NONE, WorkManager.getInstance(context), CountDownLatch(1))(success, error)
                        }
                        completion(success, error)
                    },
                    this,
                    customPermissions,
                    context,
                    Optional.of(samsungPermissions(customPermissions)),
                )
                // Java monitors are reentrant, so if the store answers on the thread already
                // inside callback, the scheduler step runs at once instead of blocking. The
                // developer's completion is called outside the lock.
                request.getResponseFromRequest { synchronized(lock) { callback(it) } }
            }
            // FreeStyle Libre sets up no scheduler here: startIntent goes to its callback, and
            // schedulerOn and customPermissions are not used.
            Connections.FREESTYLE_LIBRE -> request.getResponseFromRequest(
                TerraManagerInitFreeStyleLibreCallback(completion, null, this, startIntent, context)
            )
        }
    }

    /**
     * The init-user request: the API answers with the user's id, or a message when it refuses.
     */
    private fun initUserRequest(connection: Connections, token: String): HTTPRequestClient {
        // An absent referenceId adds nothing to the URL; a present one is form-encoded, so "a b&c"
        // becomes "a+b%26c".
        val reference = referenceId?.let { "&reference_id=${URLEncoder.encode(it, "UTF-8")}" } ?: ""
        // The developer's token goes in a header next to dev-id, and the answer is parsed as
        // InitUserModel.
        return HTTPRequestClient.Builder()
            .setUrl("$BASE_URL/auth/authenticateSDKUser?resource=${connection.resource}&resource_user_identifier=${getUniqueId()}$reference")
            .method("POST")
            .setHeaders(hashMapOf("dev-id" to devId, "token" to token))
            .withInput(InitUserModel::class.java)
            .build()
    }

    /**
     * The Health Connect read permissions of the chosen data types; none chosen means all.
     */
    private fun healthConnectPermissions(customPermissions: Set<CustomPermissions>): Set<String> =
        customPermissions.flatMap { it.correspondingHealthConnectPermissions() }.toSet()

    /**
     * The Samsung Health read permissions of the chosen data types; none chosen means all.
     */
    private fun samsungPermissions(customPermissions: Set<CustomPermissions>): Set<PermissionKey> =
        if (customPermissions.isEmpty()) HealthDataTypes.ALL.permissions
        else customPermissions.flatMap { it.correspondingSamsungHealthDataPermission() }.toSet()

    /**
     * The error for a get whose source link is still null, that is, before initConnection or a
     * restore has set it.
     */
    private fun notConnected(type: Connections) = TerraError("No ${type.name} connection: call initConnection first")

    /**
     * Gets the user's activities between two dates from a source: posted to the API for webhook
     * delivery (the completion gets the reference), or normalized by the API and handed back.
     */
    fun getActivity(
        type: Connections,
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        completion: (Boolean, TerraActivityDataPayload?, TerraError?) -> Unit = NoopActivityCallback,
    ) {
        // Each get returns Unit, so the elvis branch runs only when the link is null. Health
        // Connect and Google Fit share the single healthConnect link and differ only by type.
        when (type) {
            Connections.HEALTH_CONNECT, Connections.GOOGLE_FIT -> healthConnect
                ?.getActivity(type, startDate, endDate, toWebhook, GetActivityCallback(toWebhook, completion, this, type))
                ?: completion(false, null, notConnected(type))
            Connections.SAMSUNG -> samsungHealthStoreManager
                ?.getActivity(startDate, endDate, toWebhook, ActivityDataCallback(toWebhook, completion, this, type))
                ?: completion(false, null, notConnected(type))
            else -> completion(false, null, UnSupportedResource("${type.name} has no activity data"))
        }
    }

    /**
     * Routed like getActivity, with GetBodyCallback on the Health Connect side and BodyCallback on
     * the Samsung side.
     */
    fun getBody(
        type: Connections,
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        completion: (Boolean, TerraBodyDataPayload?, TerraError?) -> Unit = BodyNoOpHandler,
    ) {
        when (type) {
            Connections.HEALTH_CONNECT, Connections.GOOGLE_FIT -> healthConnect
                ?.getBody(type, startDate, endDate, toWebhook, GetBodyCallback(toWebhook, completion, this, type))
                ?: completion(false, null, notConnected(type))
            Connections.SAMSUNG -> samsungHealthStoreManager
                ?.getBody(startDate, endDate, toWebhook, BodyCallback(toWebhook, completion, this, type))
                ?: completion(false, null, notConnected(type))
            else -> completion(false, null, UnSupportedResource("${type.name} has no body data"))
        }
    }

    /**
     * Routed like getActivity; sources other than Health Connect, Google Fit and Samsung get
     * UnSupportedResource without any read.
     */
    fun getDaily(
        type: Connections,
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        completion: (Boolean, TerraDailyDataPayload?, TerraError?) -> Unit = DailyNoOpHandler,
    ) {
        when (type) {
            Connections.HEALTH_CONNECT, Connections.GOOGLE_FIT -> healthConnect
                ?.getDaily(type, startDate, endDate, toWebhook, GetDailyCallback(toWebhook, completion, this, type))
                ?: completion(false, null, notConnected(type))
            Connections.SAMSUNG -> samsungHealthStoreManager
                ?.getDaily(startDate, endDate, toWebhook, DailyCallback(toWebhook, completion, this, type))
                ?: completion(false, null, notConnected(type))
            else -> completion(false, null, UnSupportedResource("${type.name} has no daily data"))
        }
    }

    /**
     * Routed like getActivity; the Samsung side adapts its result through SleepDataHandler.
     */
    fun getSleep(
        type: Connections,
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        completion: (Boolean, TerraSleepDataPayload?, TerraError?) -> Unit = SleepNoOpHandler,
    ) {
        when (type) {
            Connections.HEALTH_CONNECT, Connections.GOOGLE_FIT -> healthConnect
                ?.getSleep(type, startDate, endDate, toWebhook, GetSleepCallback(toWebhook, completion, this, type))
                ?: completion(false, null, notConnected(type))
            Connections.SAMSUNG -> samsungHealthStoreManager
                ?.getSleep(startDate, endDate, toWebhook, SleepDataHandler(toWebhook, completion, this, type))
                ?: completion(false, null, notConnected(type))
            else -> completion(false, null, UnSupportedResource("${type.name} has no sleep data"))
        }
    }

    /**
     * Only the Health Connect link carries nutrition: SAMSUNG falls to the else branch and gets
     * UnSupportedResource even when connected.
     */
    fun getNutrition(
        type: Connections,
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean = true,
        completion: (Boolean, TerraNutritionDataPayload?, TerraError?) -> Unit = NutritionNoOpHandler,
    ) {
        when (type) {
            Connections.HEALTH_CONNECT, Connections.GOOGLE_FIT -> healthConnect
                ?.getNutrition(type, startDate, endDate, toWebhook, GetNutritionCallback(toWebhook, completion, this, type))
                ?: completion(false, null, notConnected(type))
            else -> completion(false, null, UnSupportedResource("${type.name} has no nutrition data"))
        }
    }

    /**
     * Takes the developer's state from the API: scopes, timers and the users already connected on
     * this device.
     */
    private fun onInitialised(result: InitialiseSDKModel?, completion: (TerraManager?, TerraError?) -> Unit) {
        // A null result means the initialise call got no answer. completion then gets no manager,
        // though createInstance has already returned it.
        if (result == null) {
            completion(null, NoInternet())
            return
        }
        // Any status but "success" stops here and leaves permissions, timers and users untouched.
        if (result.status != "success") {
            completion(null, Unauthorised("The API refused dev id $devId"))
            return
        }
        permissions = Permissions.fromScopes(result.scopes)
        // The API lists the intervals, in minutes, in the order of the timer keys in Constants.kt.
        val intervals = result.webhook_intervals.map { it * 60_000L }
        // With intervals [60, 480] from the API, bodyTimer becomes 3,600,000 ms and sleepTimer
        // 28,800,000 ms, while daily, nutrition and activity keep EIGHT_HOURS. Entries past the
        // fifth are ignored.
        intervals.getOrNull(0)?.let { bodyTimer = it }
        intervals.getOrNull(1)?.let { sleepTimer = it }
        intervals.getOrNull(2)?.let { dailyTimer = it }
        intervals.getOrNull(3)?.let { nutritionTimer = it }
        intervals.getOrNull(4)?.let { activityTimer = it }
        // All five timers are stored, defaults included. apply updates the in-memory preferences
        // at once and writes to disk in the background.
        preferences.edit()
            .putString(DEVID, devId)
            .putLong(BODY_TIMER, bodyTimer)
            .putLong(SLEEP_TIMER, sleepTimer)
            .putLong(DAILY_TIMER, dailyTimer)
            .putLong(NUTRITION_TIMER, nutritionTimer)
            .putLong(ACTIVITY_TIMER, activityTimer)
            .apply()
        // Each user goes into the shared set before its link is rebuilt. A user of any other
        // connection, FreeStyle Libre included, is kept but gets no link.
        result.users.forEach { user ->
            users.add(user)
            restoreConnection(user)
        }
        // restoreConnection only starts each link. HealthConnect connects in its own coroutine, so
        // a link may still be connecting when completion runs.
        completion(this, null)
    }

    /**
     * Reconnects a user that the API says is already connected on this device.
     */
    private fun restoreConnection(user: Users) {
        when (Connections.fromResource(user.resource)) {
            // The restored link is foreground and has no latch, so it may prompt for missing
            // permissions when context is a ComponentActivity. A second Health Connect or Google
            // Fit user replaces the first one's link in the single field. Each stored name must be
            // a CustomPermissions constant, or valueOf throws IllegalArgumentException.
            Connections.HEALTH_CONNECT, Connections.GOOGLE_FIT -> healthConnect = HealthConnect(
                context,
                devId,
                healthConnectPermissions(
                    preferences.getStringSet("co.dalnorex.googlefit.custom.permissions", emptySet())!!
                        .map { CustomPermissions.valueOf(it) }.toSet()
                ),
                healthConnectPermissionContract,
                healthConnectPermissionContractAndroid14,
                null,
                true,
                ScheduleMimicCallback(true, Constraints.NONE, user, this, WorkManager.getInstance(context)),
            )
            // An empty stored set means every Samsung permission, through samsungPermissions.
            Connections.SAMSUNG -> samsungHealthStoreManager = SamsungHealthStoreManager(
                context,
                devId,
                samsungPermissions(
                    preferences.getStringSet("co.dalnorex.samsung.sdk.custom.permissions", emptySet())!!
                        .map { CustomPermissions.valueOf(it) }.toSet()
                ),
                false,
                PeriodicSchedulersCallback(true, this, Constraints.NONE, WorkManager.getInstance(context), CountDownLatch(1)),
            )
            else -> {}
        }
    }

    /**
     * Everything here is shared by every TerraManager in the process.
     */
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

        /**
         * Returns the manager at once, before the API has answered: permissions and timers keep
         * their defaults, and no link is restored until completion has run.
         */
        fun createInstance(
            devId: String,
            context: Context,
            referenceId: String?,
            completion: (TerraManager?, TerraError?) -> Unit
        ): TerraManager {
            val manager = TerraManager(devId, context, referenceId)
            // The StepWorker is queued on every call, before initialisation and whatever its
            // outcome.
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.Builder(StepWorker::class.java).build())
            InitialiseSDK(devId, context).initialiseSDK { manager.onInitialised(it, completion) }
            return manager
        }
    }
}
