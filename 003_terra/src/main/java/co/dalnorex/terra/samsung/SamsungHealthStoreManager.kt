/*
 * Connects to Samsung Health and turns its records into API data. Building the manager starts the
 * store connection, and the listener hands connection events to IO coroutines, where missing
 * permissions are handled before completion fires. Body, daily and sleep reads go to getter
 * classes that receive this manager back so they can post through postDataToTerra. Exercise
 * sessions are read here, mapped to ActivityData and serialized with TerraManager.gson. The
 * blocking reads run on a DataExecutorThread, and getActivity turns a read the user has not
 * granted into an empty list instead of an error.
 */
package co.dalnorex.terra.samsung

import android.app.Activity
import android.content.Context
import android.util.Log
import co.dalnorex.terra.DataPost
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.UnexpectedError
import co.dalnorex.terra.healthconnect.models.ActivityData
import co.dalnorex.terra.healthconnect.models.CadenceSampleS
import co.dalnorex.terra.healthconnect.models.ElevationSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.LocationSampleS
import co.dalnorex.terra.healthconnect.models.PowerSampleS
import co.dalnorex.terra.healthconnect.models.SpeedSampleS
import co.dalnorex.terra.samsung.getters.Body
import co.dalnorex.terra.samsung.getters.Daily
import co.dalnorex.terra.samsung.getters.Sleep
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthConstants
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthDataUtil
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import com.samsung.android.sdk.healthdata.HealthResultHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.Date
import java.util.UUID
import kotlin.coroutines.CoroutineContext

/**
 * Holds the connection to Samsung Health for one developer: connects the health data store, asks
 * the user for the read permissions it lacks when requestPermissions is set, then calls completion
 * (off the caller's thread). The getters read through it and post what they read with
 * postDataToTerra. A manager that may not ask for permissions runs in the background (the
 * schedulers), so what it posts is marked as triggered by the scheduler.
 */
class SamsungHealthStoreManager(
    private val context: Context,
    private val devId: String,
    private val permissions: Set<HealthPermissionManager.PermissionKey>,
    private val requestPermissions: Boolean,
    private val completion: (Boolean, TerraError?) -> Unit
) : CoroutineScope {

    /**
     * The SupervisorJob keeps one failing launched block from cancelling the scope or the other
     * blocks.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()

    /**
     * Fixed at construction and passed to every getter and every post.
     */
    private val triggeredByScheduler = !requestPermissions

    /**
     * Built once with devId. Every post made through postDataToTerra goes through it.
     */
    private val dataPost = DataPost(devId, context)

    /**
     * The listener is passed in when the store is built, so it is in place before connectService
     * runs. Connect and failure callbacks are moved onto the IO scope instead of running where the
     * store calls them.
     */
    private val healthDataStore = HealthDataStore(context, object : HealthDataStore.ConnectionListener {
        override fun onConnected() {
            launch { onStoreConnected() }
        }

        override fun onConnectionFailed(error: HealthConnectionErrorResult) {
            launch {
                // A failed connection reports false with the store's error code in the message,
                // and no retry is made.
                completion(false, UnexpectedError("Samsung Health is not available (error ${error.errorCode})"))
            }
        }

        override fun onDisconnected() {
            // Only logged: completion is not called again and no reconnect is started.
            Log.i(TAG, "Disconnected from Samsung Health")
        }
    })

    init {
        // Runs after the property initializers above, so the store and its listener already exist.
        // The outcome arrives only through the listener.
        healthDataStore.connectService()
    }

    /**
     * Collects the keys whose acquired flag is false and asks the user for just those, or only
     * logs them when requestPermissions is false. completion(true, null) is sent either way, so
     * true means the store connected, not that every permission was granted.
     */
    private fun onStoreConnected() {
        val permissionManager = HealthPermissionManager(healthDataStore)
        val missing = permissionManager.isPermissionAcquired(permissions).filterValues { !it }.keys
        if (missing.isNotEmpty()) {
            if (requestPermissions) {
                // A context that is not an Activity is passed as null. await blocks this IO
                // coroutine until the request returns.
                val result = permissionManager.requestPermissions(missing, context as? Activity).await()
                Log.i(TAG, "Permissions granted: ${result.resultMap.filterValues { it }.keys.map { it.dataType }}")
            } else {
                Log.w(TAG, "Missing Samsung Health permissions: ${missing.map { it.dataType }}")
            }
        }
        completion(true, null)
    }

    fun getBody(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean,
        completion: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }
    ) {
        // The getter reports only a string, so completion always gets true and a null error.
        Body(startDate.toInstant(), endDate.toInstant(), healthDataStore, this)
            .getBody(toWebhook, triggeredByScheduler) { completion(true, it, null) }
    }

    fun getDaily(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean,
        completion: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }
    ) {
        // As in getBody: the Dates become Instants, and completion gets true with the getter's
        // string.
        Daily(startDate.toInstant(), endDate.toInstant(), healthDataStore, this)
            .getDaily(toWebhook, triggeredByScheduler) { completion(true, it, null) }
    }

    fun getSleep(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean,
        completion: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }
    ) {
        // As in getBody, but the getter called is getSleepData.
        Sleep(startDate.toInstant(), endDate.toInstant(), healthDataStore, this)
            .getSleepData(toWebhook, triggeredByScheduler) { completion(true, it, null) }
    }

    /**
     * Reads the exercise sessions that start between startDate and endDate, each with the samples
     * of its live data (heart rate, speed, power, cadence), its route and its swimming laps, as a
     * list of ActivityData.
     */
    fun getActivity(
        startDate: Date,
        endDate: Date,
        toWebhook: Boolean,
        completion: (Boolean, String?, TerraError?) -> Unit = { _, _, _ -> }
    ) {
        // The read blocks on await, so the work runs on a new DataExecutorThread and the caller
        // returns at once. completion is later called from that thread.
        val resolver = HealthDataResolver(healthDataStore, null)
        DataExecutorThread {
            // The range is matched against START_TIME taken with each record's TIME_OFFSET. The
            // bounds are the Dates' epoch milliseconds.
            val request = HealthDataResolver.ReadRequest.Builder()
                .setDataType(HealthConstants.Exercise.HEALTH_DATA_TYPE)
                .setLocalTimeRange(
                    HealthConstants.Exercise.START_TIME,
                    HealthConstants.Exercise.TIME_OFFSET,
                    startDate.time,
                    endDate.time
                )
                .build()
            val activities = mutableListOf<ActivityData>()
            // A null holder (the type is not granted) or a null result skips the loop, leaving the
            // list empty so "[]" is sent. use closes the result once every session is mapped.
            readIfPermissionGranted(resolver, request, HealthConstants.Exercise.HEALTH_DATA_TYPE)?.await()?.use { sessions ->
                for (session in sessions) {
                    // Each blob is optional. A missing live blob or route gives an empty list, and
                    // a missing ADDITIONAL blob leaves swimming null.
                    val live = session.getBlob(HealthConstants.Exercise.LIVE_DATA)
                        ?.let { HealthDataUtil.getStructuredDataList(it, LiveDataModel::class.java) } ?: emptyList()
                    val route = session.getBlob(HealthConstants.Exercise.LOCATION_DATA)
                        ?.let { HealthDataUtil.getStructuredDataList(it, LocationDataModel::class.java) } ?: emptyList()
                    val swimming = session.getBlob(HealthConstants.Exercise.ADDITIONAL)
                        ?.let { HealthDataUtil.getStructuredData(it, SwimmingDataModel::class.java) }

                    // A live entry feeds only the metrics where it is above zero, e.g. heart_rate
                    // 120 with power 0 adds a heart-rate sample but no power sample. Every sample
                    // takes the live entry's start_time. tz turns the millisecond offset into
                    // seconds, e.g. 32400000 gives 32400. steps is set only for stride-counted
                    // sessions, and swimStrokes is the sum of the laps' stroke counts, or null
                    // without swim data.
                    activities.add(
                        ActivityData(
                            startTimeMilli = session.getLong(HealthConstants.Exercise.START_TIME),
                            tz = (session.getLong(HealthConstants.Exercise.TIME_OFFSET) / 1000).toInt(),
                            endTimeMilli = session.getLong(HealthConstants.Exercise.END_TIME),
                            hr = live.filter { it.heart_rate > 0 }.map { HRSampleS(it.heart_rate.toLong(), it.start_time) },
                            activityType = session.getInt(HealthConstants.Exercise.EXERCISE_TYPE).toString(),
                            location = route.map { LocationSampleS(it.latitude.toDouble(), it.longitude.toDouble(), it.start_time) },
                            power = live.filter { it.power > 0 }.map { PowerSampleS(it.power.toDouble(), it.start_time) },
                            cadence = live.filter { it.cadence > 0 }.map { CadenceSampleS(it.cadence.toDouble(), it.start_time) },
                            elevation = route.map { ElevationSampleS(it.start_time, it.altitude.toDouble()) },
                            minHr = session.getFloat(HealthConstants.Exercise.MIN_HEART_RATE).toLong(),
                            avgHr = session.getFloat(HealthConstants.Exercise.MEAN_HEART_RATE).toLong(),
                            maxHr = session.getFloat(HealthConstants.Exercise.MAX_HEART_RATE).toLong(),
                            restingHr = null,
                            avgHrv = null,
                            activityMilliSeconds = session.getLong(HealthConstants.Exercise.DURATION),
                            activeEnergyBurnt = session.getFloat(HealthConstants.Exercise.CALORIE).toDouble(),
                            bmrCalories = null,
                            distanceM = session.getFloat(HealthConstants.Exercise.DISTANCE).toDouble(),
                            avgSpeed = session.getFloat(HealthConstants.Exercise.MEAN_SPEED).toDouble(),
                            minSpeed = null,
                            maxSpeed = session.getFloat(HealthConstants.Exercise.MAX_SPEED).toDouble(),
                            speed = live.filter { it.speed > 0 }.map { SpeedSampleS(it.start_time, it.speed.toDouble()) },
                            minPace = null,
                            avgPace = null,
                            maxPace = null,
                            elevationGainedM = session.getFloat(HealthConstants.Exercise.ALTITUDE_GAIN).toDouble(),
                            floorsClimbed = null,
                            steps = if (session.getInt(HealthConstants.Exercise.COUNT_TYPE) == HealthConstants.Exercise.COUNT_TYPE_STRIDE)
                                session.getLong(HealthConstants.Exercise.COUNT) else null,
                            swimStrokes = swimming?.lengths?.sumOf { it.stroke_count.toLong() },
                            totalEnergyBurnt = null,
                            vo2Max = session.getFloat(HealthConstants.Exercise.VO2_MAX).toDouble(),
                        )
                    )
                }
            }

            // Serialized the same way whether the result goes to the webhook or straight back to
            // the caller.
            val data = TerraManager.gson.toJson(activities)
            if (toWebhook) {
                // A failed post is only logged, so completion still gets true and this reference.
                val payloadRef = UUID.randomUUID().toString()
                postDataToTerra(data, "activity", payloadRef, triggeredByScheduler)
                completion(true, payloadRef, null)
            } else {
                completion(true, data, null)
            }
        }.start()
    }

    /**
     * Posts one type's data to the API's Samsung hook under its reference. A failed post is logged.
     */
    fun postDataToTerra(data: String, dataType: String, payloadRef: String, triggeredByScheduler: Boolean) {
        // Only an IOException is caught and logged. Any other exception reaches the caller's
        // thread.
        try {
            dataPost.post(data, dataType = dataType, reference = payloadRef)
        } catch (e: IOException) {
            Log.e(TAG, "Posting $dataType $payloadRef (scheduler: $triggeredByScheduler) failed: ${e.message}")
        }
    }

    companion object {
        const val TAG = "SamsungHealthStoreManager"

        /**
         * The thread the getters read on: their reads block on await().
         */
        class DataExecutorThread(private val block: () -> Unit) : Thread() {
            /**
             * Nothing runs until start is called, as getActivity does, and block then runs on the
             * new thread.
             */
            override fun run() = block()
        }

        /**
         * Reads with the resolver; null when the user has not granted reading dataType.
         */
        fun readIfPermissionGranted(
            resolver: HealthDataResolver,
            request: HealthDataResolver.ReadRequest,
            dataType: String
        ): HealthResultHolder<HealthDataResolver.ReadResult>? = try {
            // Only a SecurityException becomes null, after a warning. Any other exception reaches
            // the caller.
            resolver.read(request)
        } catch (e: SecurityException) {
            Log.w(TAG, "No permission to read $dataType")
            null
        }

        /**
         * Aggregates with the resolver; null when the user has not granted reading dataType.
         */
        fun aggregateIfPermissionGranted(
            resolver: HealthDataResolver,
            request: HealthDataResolver.AggregateRequest,
            dataType: String
        ): HealthResultHolder<HealthDataResolver.AggregateResult>? = try {
            // The same rule as readIfPermissionGranted, applied to aggregate requests.
            resolver.aggregate(request)
        } catch (e: SecurityException) {
            Log.w(TAG, "No permission to read $dataType")
            null
        }
    }
}
