/*
 * Reads Samsung Health exercise records over a time range and turns each exercise session into one
 * ActivityData. The work runs as a coroutine launched on the SamsungHealthStoreManager, which
 * returns a Job the caller can cancel. Results come back only through the completion callback,
 * after every session has been converted. Per-session log entries fill the heart rate, power,
 * speed and cadence sample lists, route points fill the location and elevation lists, and session
 * summary values fill the remaining fields, with exercise types turned into strings through the
 * companion's lookup table.
 */
package co.dalnorex.terra.samsung.getters

import co.dalnorex.terra.getTimeZone
import co.dalnorex.terra.healthconnect.models.ActivityData
import co.dalnorex.terra.healthconnect.models.CadenceSampleS
import co.dalnorex.terra.healthconnect.models.ElevationSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.LocationSampleS
import co.dalnorex.terra.healthconnect.models.PowerSampleS
import co.dalnorex.terra.healthconnect.models.SpeedSampleS
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.samsung.sanitize
import com.samsung.android.sdk.health.data.HealthDataStore
import com.samsung.android.sdk.health.data.request.DataType
import com.samsung.android.sdk.health.data.request.DataType.ExerciseType.PredefinedExerciseType
import com.samsung.android.sdk.health.data.request.DataTypes
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Keeps the health store to read from and the manager whose coroutine scope runs the read; both
 * are used only inside getActivityData.
 */
class Activity(private val healthStore: HealthDataStore, private val samsungManager: SamsungHealthStoreManager) {

    /**
     * Returns the launched Job at once. Completion receives an empty list when the read yields
     * null or no sessions, and it is not called if the coroutine is cancelled or throws before the
     * block ends.
     */
    fun getActivityData(
        startTime: Instant,
        endTime: Instant,
        completion: (List<ActivityData>) -> Unit
    ): Job {
        // The block runs in the manager's coroutine scope, so that scope sets the block's
        // lifetime, its dispatcher and the thread completion runs on.
        return samsungManager.launch {
            // A null result from the read counts as no records, so the rest of the block runs on
            // an empty list.
            val exercises = SamsungHealthStoreManager.maybeReadDataType(
                healthStore,
                DataTypes.EXERCISE,
                startTime,
                endTime
            ) ?: emptyList()

            // flatMap turns each exercise into zero or more ActivityData, one per session. An
            // exercise with two sessions yields two entries, and one with a null session list
            // yields none.
            val newActivities = exercises.flatMap { exercise ->
                val sessions = exercise.getValue(DataType.ExerciseType.SESSIONS) ?: emptyList()
                // map yields exactly one ActivityData per session, even when that session has no
                // logs and no route.
                sessions.map { session ->
                    val hrActivity = mutableListOf<HRSampleS>()
                    // Fresh lists are made for each session, so samples from one session never end
                    // up in another.
                    val powerActivity = mutableListOf<PowerSampleS>()
                    val speedActivity = mutableListOf<SpeedSampleS>()
                    val locationActivity = mutableListOf<LocationSampleS>()
                    val cadenceActivity = mutableListOf<CadenceSampleS>()
                    val elevationActivity = mutableListOf<ElevationSampleS>()
                    // A null log or route list is treated as empty, so the session is still
                    // emitted but with empty sample lists.
                    val logs = session.log ?: listOf()
                    // Each log entry adds one sample to each list whose value is present, so the
                    // lists can differ in length. For example, a log with heart rate but no power
                    // adds only to hrActivity. Samples keep the order of the log.
                    logs.forEach { log ->
                        val timeMillis = log.timestamp.toEpochMilli()
                        // Heart rate is truncated to Long without sanitize, while power, speed and
                        // cadence go through sanitize as Double. The constructors differ in
                        // argument order: heart rate, power and cadence take value then time,
                        // while speed takes time then value.
                        log.heartRate?.let { hrActivity.add(HRSampleS(it.toLong(), timeMillis)) }
                        log.power?.let { powerActivity.add(PowerSampleS(sanitize(it.toDouble()), timeMillis)) }
                        log.speed?.let { speedActivity.add(SpeedSampleS(timeMillis, sanitize(it.toDouble()))) }
                        log.cadence?.let { cadenceActivity.add(CadenceSampleS(sanitize(it.toDouble()), timeMillis)) }
                    }

                    val routes = session.route ?: listOf()
                    // Every route point adds a location sample, but an elevation sample only when
                    // altitude is present, so locationActivity is never shorter than
                    // elevationActivity.
                    routes.forEach { route ->
                        val timeMillis = route.timestamp.toEpochMilli()
                        route.altitude?.let { elevationActivity.add(ElevationSampleS(timeMillis, sanitize(it.toDouble()))) }
                        locationActivity.add(LocationSampleS(sanitize(route.latitude.toDouble()), sanitize(route.longitude.toDouble()), timeMillis))
                    }

                    // These shadow the method's startTime and endTime, so from here on the names
                    // mean the session's own bounds, not the query range. The time zone below uses
                    // the exercise's zone offset in seconds and falls back to getTimeZone() only
                    // when that offset is null.
                    val startTime = session.startTime.toEpochMilli()
                    // The ActivityData call below passes its arguments by position, so their order
                    // must follow the constructor. Exercise types not in the lookup table become
                    // "other". Each pace value divides 1000/60 by the mean or max speed: a speed
                    // of 2.5 gives 16.667 / 2.5 ≈ 6.67, which is minutes per kilometre if the
                    // speed is in metres per second. A zero or negative speed gives 0.0 instead of
                    // a division. Stroke count is the sum of strokeCount over the swimming
                    // intervals, and it is null when the session has no swimming log.
                    val endTime = session.endTime.toEpochMilli()
                    // Fields without a Samsung Health source are passed as null or empty lists
                    ActivityData(
                        startTime,
                        exercise.zoneOffset?.totalSeconds ?: getTimeZone(),
                        false,
                        endTime,
                        hrActivity,
                        emptyList(),
                        activityTypeMapping[session.exerciseType] ?: "other",
                        locationActivity,
                        powerActivity,
                        cadenceActivity,
                        emptyList(),
                        elevationActivity,
                        sanitize(session.minHeartRate?.toLong()),
                        sanitize(session.meanHeartRate?.toLong()),
                        sanitize(session.maxHeartRate?.toLong()),
                        null,
                        null,
                        session.duration.toMillis(),
                        sanitize(session.calories.toDouble()),
                        null,
                        sanitize(session.distance?.toDouble()),
                        sanitize(session.meanSpeed?.toDouble()),
                        null,
                        sanitize(session.maxSpeed?.toDouble()),
                        speedActivity,
                        null,
                        sanitize(session.meanSpeed?.let { if (it > 0) (1000.0 / 60.0) / it else 0.0 }),
                        sanitize(session.maxSpeed?.let { if (it > 0) (1000.0 / 60.0) / it else 0.0 }),
                        sanitize(session.altitudeGain?.toDouble()),
                        null,
                        null,
                        sanitize(session.swimmingLog?.swimmingIntervals?.sumOf { it.strokeCount }?.toLong()),
                        sanitize(session.calories.toDouble()),
                        sanitize(session.vo2Max?.toDouble()),
                    )
                }
            }
            // Called once with the sessions from every exercise in the range, and only after all
            // of them have been converted.
            completion(newActivities)
        }
    }

    companion object {
        private const val TAG = "SamsungActivityGetter"
        /**
         * Maps Samsung predefined exercise types to the activity-type strings stored in
         * ActivityData. Several types share one string: BALLET, DANCING, BALLROOM_DANCING, ZUMBA
         * and BREAK all map to "dancing", and BIKING, MOUNTAIN_BIKING and AQUABIKE all map to
         * "biking". Any session whose exerciseType is not a key here gets "other" at the lookup.
         */
        private val activityTypeMapping = mapOf(
            PredefinedExerciseType.UNDEFINED to "other",
            PredefinedExerciseType.OTHER to "other",
            PredefinedExerciseType.WALKING to "walking",
            PredefinedExerciseType.RUNNING to "running",
            PredefinedExerciseType.STAIR_CLIMBING to "",
            PredefinedExerciseType.TRACK_RUNNING to "running",
            PredefinedExerciseType.BASEBALL to "baseball",
            PredefinedExerciseType.SOFTBALL to "softball",
            PredefinedExerciseType.CRICKET to "cricket",
            PredefinedExerciseType.GOLF to "golf",
            PredefinedExerciseType.BOWLING to "bowling",
            PredefinedExerciseType.HOCKEY to "hockey",
            PredefinedExerciseType.RUGBY to "rugby",
            PredefinedExerciseType.BASKETBALL to "basketball",
            PredefinedExerciseType.SOCCER to "soccer",
            PredefinedExerciseType.HANDBALL to "handball",
            PredefinedExerciseType.AMERICAN_FOOTBALL to "football_american",
            PredefinedExerciseType.VOLLEYBALL to "volleyball",
            PredefinedExerciseType.BEACH_VOLLEYBALL to "volleyball",
            PredefinedExerciseType.SQUASH to "squash",
            PredefinedExerciseType.TENNIS to "tennis",
            PredefinedExerciseType.BADMINTON to "badminton",
            PredefinedExerciseType.TABLE_TENNIS to "table_tennis",
            PredefinedExerciseType.RACQUETBALL to "racquetball",
            PredefinedExerciseType.BOXING to "boxing",
            PredefinedExerciseType.MARTIAL_ARTS to "martial_arts",
            PredefinedExerciseType.BALLET to "dancing",
            PredefinedExerciseType.DANCING to "dancing",
            PredefinedExerciseType.BALLROOM_DANCING to "dancing",
            PredefinedExerciseType.PILATES to "pilates",
            PredefinedExerciseType.YOGA to "yoga",
            PredefinedExerciseType.STRETCHING to "stretching",
            PredefinedExerciseType.JUMP_ROPE to "jump_rope",
            PredefinedExerciseType.HULA_HOOPING to "hula_hoop",
            PredefinedExerciseType.PUSH_UPS to "push_ups",
            PredefinedExerciseType.PULL_UPS to "pull_ups",
            PredefinedExerciseType.SIT_UPS to "sit_ups",
            PredefinedExerciseType.CIRCUIT_TRAINING to "circuit_training",
            PredefinedExerciseType.MOUNTAIN_CLIMBERS to "mountain_climbing",
            PredefinedExerciseType.JUMPING_JACKS to "jumping_jacks",
            PredefinedExerciseType.BURPEES to "burpee",
            PredefinedExerciseType.BENCH_PRESS to "bench_press",
            PredefinedExerciseType.SQUATS to "squats",
            PredefinedExerciseType.LUNGES to "lunges",
            PredefinedExerciseType.LEG_PRESSES to "leg_presses",
            PredefinedExerciseType.LEG_EXTENSIONS to "leg_extensions",
            PredefinedExerciseType.LEG_CURLS to "leg_curls",
            PredefinedExerciseType.BACK_EXTENSIONS to "back_extensions",
            PredefinedExerciseType.LAT_PULLDOWNS to "lat_pull_downs",
            PredefinedExerciseType.DEADLIFTS to "deadlifts",
            PredefinedExerciseType.SHOULDER_PRESSES to "shoulder_presses",
            PredefinedExerciseType.FRONT_RAISES to "front_raises",
            PredefinedExerciseType.LATERAL_RAISES to "lateral_raises",
            PredefinedExerciseType.CRUNCH to "crunches",
            PredefinedExerciseType.LEG_RAISES to "leg_raises",
            PredefinedExerciseType.PLANK to "plank",
            PredefinedExerciseType.ARM_CURLS to "arm_curls",
            PredefinedExerciseType.ARM_EXTENSIONS to "arm_extensions",
            PredefinedExerciseType.SKATERS to "skating",
            PredefinedExerciseType.HIGH_KNEES to "high_knees",
            PredefinedExerciseType.INLINE_SKATING to "skating",
            PredefinedExerciseType.HANG_GLIDING to "hang_gliding",
            PredefinedExerciseType.ARCHERY to "archery",
            PredefinedExerciseType.HORSEBACK_RIDING to "horseback_riding",
            PredefinedExerciseType.BIKING to "biking",
            PredefinedExerciseType.FLYING_DISC to "flying_disc",
            PredefinedExerciseType.ROLLER_SKATING to "skating",
            PredefinedExerciseType.AEROBICS to "aerobics",
            PredefinedExerciseType.HIKING to "hiking",
            PredefinedExerciseType.ROCK_CLIMBING to "rock_climbing",
            PredefinedExerciseType.BACKPACKING to "backpacking",
            PredefinedExerciseType.MOUNTAIN_BIKING to "biking",
            PredefinedExerciseType.ORIENTEERING to "orienterring",
            PredefinedExerciseType.POOL_SWIMMING to "swimming",
            PredefinedExerciseType.AQUA_AEROBICS to "aquarobics",
            PredefinedExerciseType.CANOEING to "canoeing",
            PredefinedExerciseType.SAILING to "sailing",
            PredefinedExerciseType.SCUBA_DIVING to "scuba_diving",
            PredefinedExerciseType.SNORKELING to "snorkeling",
            PredefinedExerciseType.KAYAKING to "kayaking",
            PredefinedExerciseType.KITESURFING to "kite_surfing",
            PredefinedExerciseType.RAFTING to "rafting",
            PredefinedExerciseType.ROWING to "rowing",
            PredefinedExerciseType.WINDSURFING to "wind_surfing",
            PredefinedExerciseType.YACHTING to "yachting",
            PredefinedExerciseType.WATER_SKIING to "water_skiing",
            PredefinedExerciseType.STEP_MACHINE to "step_machine",
            PredefinedExerciseType.WEIGHT_MACHINE to "strength_training",
            PredefinedExerciseType.STATIONARY_BIKING to "biking_stationary",
            PredefinedExerciseType.ROWING_MACHINE to "rowing_machine",
            PredefinedExerciseType.TREADMILL to "running_treadmill",
            PredefinedExerciseType.ELLIPTICAL to "elliptical",
            PredefinedExerciseType.STAIR_CLIMBING_MACHINE to "stair_climbing_machine",
            PredefinedExerciseType.CROSS_COUNTRY_SKIING to "cross_country",
            PredefinedExerciseType.SKIING to "skiing",
            PredefinedExerciseType.ICE_DANCING to "ice_dancing",
            PredefinedExerciseType.ICE_SKATING to "ice_skating",
            PredefinedExerciseType.ICE_HOCKEY to "ice_hockey",
            PredefinedExerciseType.SNOWBOARDING to "snowboarding",
            PredefinedExerciseType.ALPINE_SKIING to "skiing",
            PredefinedExerciseType.SNOWSHOEING to "snowshoeing",
            PredefinedExerciseType.TRIATHLON to "triathlon",
            PredefinedExerciseType.DUATHLON to "duathlon",
            PredefinedExerciseType.AQUATHLON to "aquathlon",
            PredefinedExerciseType.AQUABIKE to "biking",
            PredefinedExerciseType.CROSS_TRIATHLON to "triathlon",
            PredefinedExerciseType.CROSS_DUATHLON to "duathlon",
            PredefinedExerciseType.BREAK to "dancing",
            PredefinedExerciseType.COOL_DOWN to "cool_down",
            PredefinedExerciseType.WARM_UP to "warm_up",
            PredefinedExerciseType.TRANSITION to "other",
            PredefinedExerciseType.ZUMBA to "dancing",
            PredefinedExerciseType.OPEN_WATER_SWIMMING to "swimming",
        )
    }
}
