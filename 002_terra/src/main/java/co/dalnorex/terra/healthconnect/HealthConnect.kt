/*
 * Wraps the Health Connect client for one developer and reads each data type for a connection.
 * Construction starts connect on its own IO coroutine scope. connect checks that Health Connect is
 * available, asks on the main thread for the missing read permissions, and reports through finish
 * to completion and latch. The get methods hand the client to per-type getters and mark the read
 * as a scheduler one when the link is not foreground. postDataToTerra pushes a payload to the API
 * and suspends until it answers. The companion's helpers read record pages and aggregates,
 * skipping types whose read permission is missing.
 */
package co.dalnorex.terra.healthconnect

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.BASE_URL
import co.dalnorex.terra.HTTPRequestClient
import co.dalnorex.terra.TerraConnectionCallback
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.UnSupportedResource
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.CustomPermissions
import co.dalnorex.terra.healthconnect.getters.Activity
import co.dalnorex.terra.healthconnect.getters.Body
import co.dalnorex.terra.healthconnect.getters.Daily
import co.dalnorex.terra.healthconnect.getters.Nutrition
import co.dalnorex.terra.healthconnect.getters.Sleep
import co.dalnorex.terra.healthconnect.getters.fetchBodyData
import java.time.Duration
import java.util.Date
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * A developer's link to Health Connect on this device. On creation it checks that Health Connect is
 * there and, in the foreground, asks the user for the read permissions still missing (through the
 * permission contract, the Android 14 one from SDK 34 on, when it has an activity to ask from);
 * the outcome goes to completion and the latch. Then it reads each data type for a connection.
 *
 * @param permissions The read permissions to hold; none means all that the SDK's data types use.
 * @param foreground True for the app's own connection, false for the background worker's, which
 * asks for nothing and whose fetches count as triggered by the scheduler.
 */
class HealthConnect(
    private val context: Context,
    private val devId: String,
    permissions: Set<String>,
    private val permissionContract: ActivityResultContract<Set<String>, Set<String>>?,
    private val permissionContractAndroid14: ActivityResultContract<Set<String>, Set<String>>?,
    private val latch: CountDownLatch?,
    private val foreground: Boolean,
    private val completion: TerraConnectionCallback,
) : CoroutineScope {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later reads still launch.
     * Dispatchers.IO runs them off the main thread, and an exception escaping a launched block,
     * connect included, is logged instead of crashing the app.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> Log.e(TAG, "Health Connect read failed: $e") }

    /**
     * TerraManager's healthConnectPermissions yields an empty set when no CustomPermissions are
     * chosen; this field turns that empty set into every permission.
     */
    val permissions: Set<String> =
        permissions.ifEmpty { CustomPermissions.values().flatMap { it.correspondingHealthConnectPermissions() }.toSet() }

    /**
     * Null unless the SDK status is SDK_AVAILABLE; every later call then answers with notAvailable
     * instead of reading.
     */
    private val healthConnectClient: HealthConnectClient? =
        if (HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE) HealthConnectClient.getOrCreate(context) else null

    init {
        // Init blocks run in declaration order, so the scope, permissions and client above are set
        // before connect starts. The constructor returns without waiting for connect.
        launch { connect() }
    }

    private suspend fun connect() {
        // finish returns Unit, so returning its call both reports the result and leaves connect.
        val client = healthConnectClient ?: return finish(false, notAvailable())
        val granted = client.permissionController.getGrantedPermissions()
        // Only wanted permissions count: wanting 10 with 7 of them granted leaves 3 missing, and
        // extra granted permissions are ignored.
        val missing = permissions - granted
        val activity = context as? ComponentActivity
        val contract = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) permissionContractAndroid14 else permissionContract
        // No prompt is shown when nothing is missing, for a background link, without an activity
        // or without a contract. Success then means at least one wanted permission is held, so 0
        // of 10 granted fails with the default error.
        if (missing.isEmpty() || !foreground || activity == null || contract == null) {
            return finish(missing.size < permissions.size, null)
        }
        // The registry is used on the main thread, as activity-result launchers must be.
        // Registering by key rather than through registerForActivityResult lets this run after the
        // activity has started.
        Handler(Looper.getMainLooper()).post {
            lateinit var launcher: ActivityResultLauncher<Set<String>>
            // lateinit lets the result callback unregister its own launcher, which is assigned
            // before launch can deliver a result.
            launcher = activity.activityResultRegistry.register(PERMISSION_REQUEST_KEY, contract) { allowed ->
                launcher.unregister()
                // allowed holds what the user granted from the prompt. The link succeeds if that
                // set is non-empty or some wanted permission was granted before; for example,
                // denying all 3 missing with 7 of 10 held still succeeds.
                finish(allowed.isNotEmpty() || missing.size < permissions.size, null)
            }
            launcher.launch(missing)
        }
    }

    private fun finish(success: Boolean, error: TerraError?) {
        // A given error is kept; otherwise success carries no error and failure gets a generic
        // one.
        completion(success, error ?: if (success) null else TerraError("No Health Connect read permission was granted"))
        // The latch is released whatever the outcome, so a waiting thread resumes on failure as on
        // success.
        latch?.countDown()
    }

    private fun notAvailable() = UnSupportedResource("Health Connect is not available on this device")

    fun getActivity(type: Connections, startDate: Date, endDate: Date, toWebhook: Boolean, completion: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }) {
        // Without a client, the completion fails at once and no getter is made. Date.time passes
        // the range as epoch milliseconds, and !foreground marks a background link's reads as
        // scheduler calls.
        val client = healthConnectClient ?: return completion(false, null, notAvailable())
        Activity(client, devId, this).getActivity(packageName(type), startDate.time, endDate.time, !foreground, toWebhook, completion)
    }

    fun getBody(type: Connections, startDate: Date, endDate: Date, toWebhook: Boolean, completion: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }) {
        val client = healthConnectClient ?: return completion(false, null, notAvailable())
        // Unlike the other getters, this one is launched here in the link's scope. fetchBodyData
        // also takes toWebhook before the background flag, the reverse of the other getters'
        // order.
        launch { Body(client, devId, this@HealthConnect).fetchBodyData(packageName(type), startDate.time, endDate.time, toWebhook, !foreground, completion) }
    }

    fun getDaily(type: Connections, startDate: Date, endDate: Date, toWebhook: Boolean, completion: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }) {
        val client = healthConnectClient ?: return completion(false, null, notAvailable())
        Daily(client, devId, this).getDaily(packageName(type), startDate.time, endDate.time, !foreground, toWebhook, completion)
    }

    fun getSleep(type: Connections, startDate: Date, endDate: Date, toWebhook: Boolean, completion: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }) {
        val client = healthConnectClient ?: return completion(false, null, notAvailable())
        Sleep(client, devId, this).getSleep(packageName(type), startDate.time, endDate.time, !foreground, toWebhook, completion)
    }

    fun getNutrition(type: Connections, startDate: Date, endDate: Date, toWebhook: Boolean, completion: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }) {
        val client = healthConnectClient ?: return completion(false, null, notAvailable())
        Nutrition(client, devId, this).getNutrition(packageName(type), startDate.time, endDate.time, !foreground, toWebhook, completion)
    }

    /**
     * Pushes one type's data to the API's hook for the connection reading packageName, tagged with
     * the reference the caller was given, and returns once the API has answered.
     */
    @SuppressLint("HardwareIds")
    suspend fun postDataToTerra(payload: String, dataType: String, devId: String, packageName: String, reference: String, isBackgroundCall: Boolean) {
        // The resource follows the package: Google Fit's package gives "google_fit", and any other
        // gives "health_connect".
        val resource = (if (packageName == packageName(Connections.GOOGLE_FIT)) Connections.GOOGLE_FIT else Connections.HEALTH_CONNECT).name.lowercase()
        // Built like TerraManager.getUniqueId plus the resource ending, so a Google Fit push goes
        // to the same id as a normalize call, for example "abcgsdk".
        val userId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) + TerraManager.resourceToIdEndings(resource)
        // The deferred turns the request's callback into a suspension: await returns once any
        // answer, success or not, has arrived, since the callback ignores its argument.
        val answered = CompletableDeferred<Unit>()
        HTTPRequestClient.Builder()
            .setUrl("$BASE_URL/hooks/$resource/$dataType/push?resource_user_id=$userId&reference=$reference")
            .setHeaders(hashMapOf("dev-id" to devId))
            .withOutput(payload)
            .build()
            .getResponseFromRequest { answered.complete(Unit) }
        answered.await()
        Log.i(TAG, "Pushed $dataType $reference (scheduler: $isBackgroundCall)")
    }

    companion object {
        const val TAG = "HealthConnect"
        /**
         * The fixed key under which connect registers the permission launcher with the activity's
         * registry.
         */
        private const val PERMISSION_REQUEST_KEY = "co.dalnorex.terra.healthconnect.permissions"

        /** The app whose records a connection reads; Health Connect's own package reads every app's. */
        private fun packageName(type: Connections): String = when (type) {
            Connections.GOOGLE_FIT -> "com.google.android.apps.fitness"
            else -> "com.google.android.apps.healthdata"
        }

        /**
         * Reads every page of one record type in a range from the given apps (all when empty), or
         * nothing when its read permission is not granted.
         */
        fun <T : Record> readRecordsIfPermissionsIncluded(
            healthConnectClient: HealthConnectClient,
            dataType: KClass<T>,
            timeRange: TimeRangeFilter,
            dataOrigins: Set<DataOrigin>,
            useAggregate: Boolean = false,
        ): Flow<ReadRecordsResponse<T>> = flow {
            // A type without read permission yields an empty flow instead of an exception. The
            // flow is cold, so this check and the reads run only when it is collected.
            if (HealthPermission.getReadPermission(dataType) !in healthConnectClient.permissionController.getGrantedPermissions()) return@flow
            var pageToken: String? = null
            // The first request has no page token. Each page is emitted as it arrives, and the
            // loop stops when Health Connect returns no further token.
            do {
                val page = healthConnectClient.readRecords(ReadRecordsRequest(dataType, timeRange, dataOrigins, pageToken = pageToken))
                emit(page)
                pageToken = page.pageToken
            } while (pageToken != null)
        }

        /** The same read, called on the client. */
        @JvmName("readRecordsOfClientIfPermissionsIncluded")
        fun <T : Record> HealthConnectClient.readRecordsIfPermissionsIncluded(
            dataType: KClass<T>,
            timeRangeFilter: TimeRangeFilter,
            dataOrigins: Set<DataOrigin>,
            devGoogleSenseData: Boolean = false,
        ): Flow<ReadRecordsResponse<T>> = readRecordsIfPermissionsIncluded(this, dataType, timeRangeFilter, dataOrigins)

        /**
         * The metrics over a range; those whose record type may not be read are left out (null when
         * none may be read).
         */
        suspend fun readAggregateData(
            healthConnectClient: HealthConnectClient,
            metrics: Set<AggregateMetric<*>>,
            timeRange: TimeRangeFilter,
            dataOrigins: Set<DataOrigin>,
        ): AggregationResult? = withReadableMetrics(healthConnectClient, metrics, timeRange, dataOrigins, null) {
            // One request over the whole range gives one result per metric.
            healthConnectClient.aggregate(AggregateRequest(it, timeRange, dataOrigins))
        }

        /** The same, for each day of the range from its start; days without data are left out. */
        suspend fun readAggregateDataByDay(
            healthConnectClient: HealthConnectClient,
            aggregateMetrics: Set<AggregateMetric<*>>,
            timeRangeFilter: TimeRangeFilter,
            dataOrigins: Set<DataOrigin>,
        ): List<AggregationResultGroupedByDuration> =
            withReadableMetrics(healthConnectClient, aggregateMetrics, timeRangeFilter, dataOrigins, emptyList()) {
                // Buckets are one day long and counted from the range start, so a range starting
                // at 18:00 gives buckets from 18:00 to 18:00 the next day.
                healthConnectClient.aggregateGroupByDuration(AggregateGroupByDurationRequest(it, timeRangeFilter, Duration.ofDays(1), dataOrigins))
            }

        /**
         * Runs an aggregation over the metrics; Health Connect refuses a whole aggregation if one
         * metric's type may not be read, so then it runs over those that may be read (none gives
         * whenNone).
         */
        private suspend fun <R> withReadableMetrics(
            client: HealthConnectClient,
            metrics: Set<AggregateMetric<*>>,
            range: TimeRangeFilter,
            origins: Set<DataOrigin>,
            whenNone: R,
            aggregate: suspend (Set<AggregateMetric<*>>) -> R,
        ): R = try {
            // Any exception other than SecurityException passes to the caller.
            aggregate(metrics)
        } catch (e: SecurityException) {
            // Each metric is probed alone over the same range, and its result is discarded. With 4
            // metrics of which one is forbidden, this makes 4 probes and 1 final call after the
            // failed first one.
            val readable = metrics.filter {
                try {
                    client.aggregate(AggregateRequest(setOf(it), range, origins))
                    true
                } catch (e: SecurityException) {
                    false
                }
            }.toSet()
            // whenNone is null for readAggregateData and an empty list for readAggregateDataByDay.
            if (readable.isEmpty()) whenNone else aggregate(readable)
        }
    }
}
