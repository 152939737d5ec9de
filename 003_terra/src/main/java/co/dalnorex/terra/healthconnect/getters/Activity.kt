/*
 * Runs Health Connect activity reads as coroutines on one fixed pool of 16 threads that every
 * instance shares, and each coroutine is a child of this object's job. getActivity and
 * extractActivityData each launch one coroutine. That coroutine hands the caller's arguments, plus
 * this Activity itself, to a block function. Results come back through the caller's callback, and
 * the returned Job only tracks or cancels the work. The companion also turns exercise type codes
 * into activity name strings.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.ActivityData
import com.google.gson.Gson
import java.time.Instant
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

class Activity(
    internal val healthConnectClient: HealthConnectClient,
    internal val devId: String,
    internal val healthConnect: HealthConnect) : CoroutineScope {

    /**
     * Parent of every coroutine launched here, because launch inherits it through
     * coroutineContext. It is a plain Job and not a SupervisorJob, so one child failing with an
     * exception cancels this job and its siblings, and later launches in this scope start already
     * cancelled.
     */
    private val job = Job()
    internal val gson = Gson()

    /**
     * Builds the context on each read from this instance's job and the shared dispatcher, so
     * coroutines run on the common pool but stay cancellable per instance.
     */
    override val coroutineContext: CoroutineContext
        get() = job + dispatcher

    companion object {
        const val TAG = "HCActivityGetter"
        // One pool for every Activity, so reading the context starts no new threads.
        private val dispatcher = Executors.newFixedThreadPool(16).asCoroutineDispatcher()

        // Maps Health Connect exercise type codes to activity names; for a repeated code the last entry wins.
        fun activityTypeConverter(activityType: Int): String {
            // Worked cases: 13 appears four times and returns "calisthenics". 70 appears twice
            // with the same name. Both 0 and any code not listed, such as 99, return "workout".
            return mapOf(
                2 to "badminton",
                4 to "baseball",
                5 to "basketball",
                13 to "bench_sit_up",
                8 to "biking",
                9 to "biking_stationary",
                10 to "boot_camp",
                11 to "boxing",
                13 to "burpee",
                14 to "cricket",
                13 to "crunch",
                16 to "dancing",
                70 to "strength_training",
                25 to "elliptical",
                26 to "exercise_class",
                27 to "fencing",
                28 to "football_american",
                29 to "football_australian",
                31 to "frisbee_disc",
                32 to "golf",
                33 to "guided_breathing",
                34 to "gymnastics",
                35 to "handball",
                37 to "hiking",
                38 to "ice_hockey",
                39 to "ice_skating",
                44 to "martial_arts",
                46 to "paddling",
                47 to "para_gliding",
                48 to "pilates",
                50 to "racquetball",
                51 to "rock_climbing",
                52 to "roller_hockey",
                53 to "rowing",
                54 to "rowing_machine",
                55 to "rugby",
                56 to "running",
                57 to "running_treadmill",
                58 to "sailing",
                59 to "scuba_diving",
                60 to "skating",
                61 to "skiing",
                62 to "snowboarding",
                63 to "snowshoeing",
                64 to "soccer",
                65 to "softball",
                66 to "squash",
                68 to "stair_climbing",
                69 to "stair_climbing_machine",
                71 to "stretching",
                72 to "surfing",
                73 to "swimming_open_water",
                74 to "swimming_pool",
                75 to "table_tennis",
                76 to "tennis",
                78 to "volleyball",
                79 to "walking",
                80 to "water_polo",
                81 to "weightlifting",
                82 to "wheelchair",
                0 to "workout",
                83 to "yoga",
                13 to "calisthenics",
                36 to "high_intensity_interval_training",
                70 to "strength_training"
            ).getOrDefault(activityType, "workout")
        }
    }

    /**
     * Returns at once with the launched Job, and the ActivityData reaches the caller only through
     * completion.
     */
    internal fun extractActivityData(
        dataOrigin: Set<DataOrigin>,
        startDate: Instant,
        endDate: Instant,
        activity: ExerciseSessionRecord,
        completion: (ActivityData) -> Unit): Job {
        return launch {
            // The block takes dataOrigin after the two dates, unlike this method's parameter
            // order, so keep that order when changing either signature.
            extractActivityDataBlock(startDate, endDate, dataOrigin, this@Activity, completion, activity)

        }
    }


    /**
     * Dates arrive as Long values here, unlike the Instant values extractActivityData takes.
     */
    fun getActivity(packageName: String, startDate: Long, endDate: Long, triggeredByScheduler: Boolean, toWebhook: Boolean, callback: (Boolean, String, TerraError?) -> Unit): Job {
        return launch {
            // The block takes toWebhook before triggeredByScheduler, the reverse of this method's
            // parameters.
            getActivityBlock(packageName, startDate, endDate, this@Activity, toWebhook, triggeredByScheduler, callback)
        }
    }



}
