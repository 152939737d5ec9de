/*
 * Reads Health Connect exercise sessions in a date window and turns each one into an ActivityData
 * summary, then either posts the whole batch as JSON or returns it through a callback. getActivity
 * runs on the HealthConnect coroutine scope, reads the sessions, and calls extractActivityData
 * once per session, in the order the sessions are collected. extractActivityData reads per-sample
 * series and aggregate totals over that session's own start and end, limited to the data origin
 * that wrote the session. activityTypeConverter turns the session's exercise type into a name.
 * Apart from the constructor values, the only field is the Gson instance, which serializes the
 * final list.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseRouteResult
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata.Companion.RECORDING_METHOD_MANUAL_ENTRY
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.ActivityData
import co.dalnorex.terra.healthconnect.models.CadenceSampleS
import co.dalnorex.terra.healthconnect.models.DistanceSampleS
import co.dalnorex.terra.healthconnect.models.ElevationSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.LocationSampleS
import co.dalnorex.terra.healthconnect.models.PowerSampleS
import co.dalnorex.terra.healthconnect.models.SpeedSampleS
import co.dalnorex.terra.timeZone
import com.google.gson.Gson
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import kotlin.math.roundToLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Activity getter class
 *
 * @param healthConnectClient The Health Connect client
 * @param devId The developer ID
 * @param healthConnect The Health Connect instance
 */
class Activity (val healthConnectClient: HealthConnectClient, val devId: String, val healthConnect: HealthConnect) {

    /**
     * Serializes the list of ActivityData that getActivity builds; every branch of getActivity
     * sends the same JSON string either to Terra or to the callback.
     */
    private val gson = Gson()

    /**
     * Get activities
     *
     * @param packageName The package name to use as a source
     * @param startDate The start date
     * @param endDate The end date
     * @param triggeredByScheduler Whether triggered by scheduler (true) or manually (false)
     * @param toWebhook Whether to send to webhook or return the data
     * @param callback Callback with the data
     *
     * @return Job
     */
    fun getActivity(packageName: String, startDate: Long, endDate:Long, triggeredByScheduler: Boolean, toWebhook: Boolean, callback: (Boolean, String, TerraError?) -> Unit): Job {
        // Starts a coroutine on the HealthConnect scope and returns its Job, so the caller can
        // cancel or join it. The callback runs inside that coroutine only after every session has
        // been read and summarized. In the shown code it always receives true and a null error.
        return healthConnect.launch {
            // An empty origin set means the reads are not filtered by app. When packageName is the
            // Health Connect package itself, the set stays empty, so sessions written by any app
            // are read.
            var dataOrigin = emptySet<DataOrigin>()
            if (packageName!="com.google.android.apps.healthdata") {
                dataOrigin = setOf(DataOrigin(packageName))
            }
            // Collects one ActivityData per session across all collected responses, in arrival
            // order.
            val activities: MutableList<ActivityData> = mutableListOf()
            // Converting through a zone and back to an Instant keeps the same moment. A startDate
            // of 1700000000000 ms therefore starts the window at exactly that millisecond,
            // whatever timeZone holds.
            var startTime = Instant.ofEpochMilli(startDate).atZone(ZoneOffset.ofTotalSeconds(timeZone)).toInstant()
            // The end bound is pushed later by Daily.ONE_DAY seconds, so sessions that begin on
            // the day endDate falls in are also inside the window.
            var endTime = Instant.ofEpochMilli(endDate).atZone(ZoneOffset.ofTotalSeconds(timeZone)).toInstant().plusSeconds(Daily.ONE_DAY)
            val exerciseSessionRecord = HealthConnect.readRecordsIfPermissionsIncluded(
                healthConnectClient,
                ExerciseSessionRecord::class,
                TimeRangeFilter.between(startTime, endTime),
                dataOrigin
            )
            // Each collected value carries a list of records, and every session in every value is
            // summarized. An empty flow leaves activities empty, which serializes to "[]".
            exerciseSessionRecord.collect { record ->
                for (activity in record.records) {
                    /**
                     * Each session's own start and end are passed, so the series and aggregates
                     * below cover only that session, not the whole query window.
                     */
                    activities.add(extractActivityData(activity.startTime, activity.endTime, activity))
                }
            }
            val activityData = gson.toJson(activities)
            if(toWebhook){
                // A fresh random UUID tags this upload, and the same value goes to the callback so
                // the caller can match the upload.
                val uuid = UUID.randomUUID().toString()
                // The upload is tagged "activity" along with the developer ID, source package and
                // trigger flag. The callback below runs only after this suspend call returns.
                healthConnect.postDataToTerra(activityData, "activity", devId, packageName, uuid, triggeredByScheduler)
                callback(true, uuid, null)
            }else{
                // Without the webhook, the JSON itself is handed back in the callback's string
                // slot, where the UUID would otherwise go.
                callback(true, activityData, null)
            }
        }
    }

    /**
     * Extract activity data
     *
     * @param startDate The start date
     * @param endDate The end date
     * @param activity The activity
     * @return ActivityData
     */
    private suspend fun extractActivityData(
        startDate: Instant,
        endDate: Instant,
        activity: ExerciseSessionRecord
    ): ActivityData = coroutineScope {
        // Builds one session's summary by reading heart rate, cadence, speed, distance, power and
        // step cadence records over the session's span, then one aggregate read for the totals. It
        // also takes location and altitude from the session's route. Every read is filtered to
        // this single origin, so data from other apps overlapping in time is left out.
        var metadataOrigin = setOf(activity.metadata.dataOrigin)
        //get data specific to activity
        var hrSeries = ArrayList<HRSampleS>()
        var powerSeries = ArrayList<PowerSampleS>()
        var elevationSeries = ArrayList<ElevationSampleS>()
        var distanceSeries = ArrayList<DistanceSampleS>()
        var speedSeries = ArrayList<SpeedSampleS>()
        var cadenceSeries = ArrayList<CadenceSampleS>()
        var locationSeries = ArrayList<LocationSampleS>()

        // Only a Data result adds route samples. Any other route result leaves both the location
        // and elevation series empty.
        when (val routeResult = activity.exerciseRouteResult) {
            is ExerciseRouteResult.Data -> {
                val records = routeResult.exerciseRoute
                for (locationFromRec in records.route){
                    locationSeries.add(LocationSampleS(locationFromRec.latitude, locationFromRec.longitude, locationFromRec.time.toEpochMilli()))
                    // An elevation sample is added only for points whose altitude is present, so
                    // the elevation series can be shorter than the location series.
                    if (locationFromRec.altitude!=null) elevationSeries.add(ElevationSampleS(locationFromRec.time.toEpochMilli(), locationFromRec.altitude?.inMeters))
                }
            }
            else -> {}
        }

        // The heart rate, cadence, speed and power reads below all flatten every sample of every
        // record into one list, in the order the records and their samples arrive.
        var hrResponse = HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, HeartRateRecord::class, TimeRangeFilter.between(startDate, endDate), metadataOrigin)
        hrResponse.collect{ record ->
            for (hr in record.records){
                for (hrSample in hr.samples){
                    hrSeries.add(HRSampleS(hrSample.beatsPerMinute, hrSample.time.toEpochMilli()))
                }
            }
        }
        var cadenceRecord = HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, CyclingPedalingCadenceRecord::class, TimeRangeFilter.between(startDate, endDate), metadataOrigin)
        cadenceRecord.collect { record ->
            for (cadence in record.records){
                for (cadenceFromRec in cadence.samples){
                    cadenceSeries.add(CadenceSampleS(cadenceFromRec.revolutionsPerMinute, cadenceFromRec.time.toEpochMilli()))
                }
            }
        }
        var speedRecord = HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, SpeedRecord::class, TimeRangeFilter.between(startDate, endDate), metadataOrigin)
        speedRecord.collect { record ->
            for (speed in record.records){
                for (speedFromRec in speed.samples){
                    // Unlike the heart rate and power samples, the speed sample takes the time
                    // first and the value second.
                    speedSeries.add(SpeedSampleS(speedFromRec.time.toEpochMilli(), speedFromRec.speed.inMetersPerSecond))
                }
            }
        }
        var distanceRecords = HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, DistanceRecord::class, TimeRangeFilter.between(startDate, endDate), metadataOrigin)
        // Holds the end of the last distance record kept, which is used to skip records that
        // overlap one already counted.
        var distanceEndTime: Instant? = null
        distanceRecords.collect { record ->
            for (distance in record.records){
                /**
                 * A record is kept only if it starts at or after the end of the last kept one.
                 * With records 0–10, 5–15 and 10–20 in that order, the first and third are kept
                 * and the second is skipped. The outcome depends on the order the records arrive
                 * in.
                 */
                if(distanceEndTime==null || distanceEndTime!! <= distance.startTime) {
                    distanceEndTime = distance.endTime
                    // Each distance sample is stamped with the record's start, not its end.
                    distanceSeries.add(DistanceSampleS(distance.startTime.toEpochMilli(), distance.distance.inMeters))
                }
            }
        }
        var powerRecord = HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, PowerRecord::class, TimeRangeFilter.between(startDate, endDate), metadataOrigin)
        powerRecord.collect { record ->
            for (power in record.records){
                for (powerFromRec in power.samples){
                    powerSeries.add(PowerSampleS(powerFromRec.power.inWatts, powerFromRec.time.toEpochMilli()))
                }
            }
        }
        // Step cadence records are read so that a step count can be estimated if the aggregate
        // read gives none; see stepCount below.
        var stepCadenceRecord = HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, StepsCadenceRecord::class, TimeRangeFilter.between(startDate, endDate), metadataOrigin, useAggregate = true)
        // Running step estimate, built by adding up rate times elapsed time. It is used only as
        // the stepCount fallback.
        var steps: Double = 0.0
        var stepsEndTime: Instant? = null
        stepCadenceRecord.collect { record ->
            for (stepCadence in record.records){
                /**
                 * Skips cadence records that overlap one already counted, using the same rule as
                 * the distance records above.
                 */
                if(stepsEndTime==null || stepsEndTime!! <= stepCadence.startTime) {
                    stepsEndTime = stepCadence.endTime
                    // Marks the start of the first interval. Each sample covers the time from the
                    // previous sample, or from the record start for the first one.
                    var tempInstant = stepCadence.startTime
                    for (samples in stepCadence.samples) {
                        // The rate is in steps per minute and the elapsed time is in whole
                        // seconds, hence the division by 60. A sample at 120/min, 30 s after the
                        // record start, adds 120 × 30 / 60 = 60 steps. Sub-second parts of the
                        // times are dropped by epochSecond.
                        steps += samples.rate * (samples.time.epochSecond-tempInstant.epochSecond) / 60
                        // The next interval is measured from this sample's time.
                        tempInstant = samples.time
                    }
                }
            }
        }
        //Get all aggregate data
        val aggregateDataTypes = setOf(
            ExerciseSessionRecord.EXERCISE_DURATION_TOTAL,
            StepsRecord.COUNT_TOTAL,
            DistanceRecord.DISTANCE_TOTAL,
            ElevationGainedRecord.ELEVATION_GAINED_TOTAL,
            FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
            TotalCaloriesBurnedRecord.ENERGY_TOTAL,
            BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL,
            HeartRateRecord.BPM_AVG,
            HeartRateRecord.BPM_MAX,
            HeartRateRecord.BPM_MIN,
            PowerRecord.POWER_AVG,
            PowerRecord.POWER_MAX,
            PowerRecord.POWER_MIN,
            SpeedRecord.SPEED_AVG,
            SpeedRecord.SPEED_MIN,
            SpeedRecord.SPEED_MAX
        )
        // A single aggregate read over the session span and origin supplies all the totals below.
        // Every lookup uses a safe call, so a null result turns each total into null, except
        // stepCount.
        val aggregateDataRecord = HealthConnect.readAggregateData(
            healthConnectClient,
            aggregateDataTypes,
            TimeRangeFilter.between(startDate, endDate),
            dataOrigins = metadataOrigin
        )
        val startTime = startDate.toEpochMilli()
        val endTime = endDate.toEpochMilli()
        // The session is marked manual only when its recording method is manual entry.
        val manual = activity.metadata.recordingMethod == RECORDING_METHOD_MANUAL_ENTRY
        val hrMin = aggregateDataRecord?.get(HeartRateRecord.BPM_MIN)
        val hrAvg = aggregateDataRecord?.get(HeartRateRecord.BPM_AVG)
        val hrMax = aggregateDataRecord?.get(HeartRateRecord.BPM_MAX)
        // The duration comes from the aggregate, not from subtracting the start from the end, so
        // it is null whenever the aggregate is missing.
        val durationMillis = aggregateDataRecord?.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)?.toMillis()
        val kcalBurned = aggregateDataRecord?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories
        val BMR = aggregateDataRecord?.get(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)?.inKilocalories
        val distanceCovered = aggregateDataRecord?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters
        val avgSpeed = aggregateDataRecord?.get(SpeedRecord.SPEED_AVG)?.inMetersPerSecond
        val minSpeed = aggregateDataRecord?.get(SpeedRecord.SPEED_MIN)?.inMetersPerSecond
        val maxSpeed = aggregateDataRecord?.get(SpeedRecord.SPEED_MAX)?.inMetersPerSecond
        val elevationGain = aggregateDataRecord?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters
        val floorsClimbed = aggregateDataRecord?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL)
        // Falls back to the integrated cadence estimate, rounded half up, when the aggregate is
        // null or has no step total. For example, 59.6 estimated steps become 60. When cadence
        // data is also absent, this gives 0.
        val stepCount = aggregateDataRecord?.get(StepsRecord.COUNT_TOTAL) ?: steps.roundToLong()
        val totalCals = aggregateDataRecord?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories

        // Unknown exercise types come back as "workout".
        val activityName = activityTypeConverter(activity.exerciseType)

        //return activityData
        return@coroutineScope ActivityData(
            startTime,
            timeZone,
            manual,
            endTime,
            hrSeries,
            emptyList(), activityName, locationSeries, powerSeries, cadenceSeries, emptyList(), elevationSeries,
            hrMin, hrAvg, hrMax, null, null, durationMillis, kcalBurned, BMR, distanceCovered,
            avgSpeed, minSpeed, maxSpeed, speedSeries, null, null, null, elevationGain,
            floorsClimbed, stepCount, null, totalCals, null
        )
    }

    companion object {
        /**
         * Tag string for this getter. The shown code never reads it.
         */
        const val TAG = "HCActivityGetter"

        /**
         * Map activity type to activity name
         *
         * @param activityType Activity type id from Health Connect API
         * @return Activity name
         */
        fun activityTypeConverter(activityType: Int): String {
            // Builds the map on each call. When a key appears more than once, mapOf keeps the last
            // value given. So the three entries keyed by the literal 13 resolve to "crunch", and
            // the repeated strength-training entry maps to the same name both times. Any type not
            // in the map falls back to "workout".
            return (mapOf(
                ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON to "badminton",
                ExerciseSessionRecord.EXERCISE_TYPE_BASEBALL to "baseball",
                ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL to "basketball",
                13 to "bench_sit_up",
                ExerciseSessionRecord.EXERCISE_TYPE_BIKING to "biking",
                ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY to "biking_stationary",
                ExerciseSessionRecord.EXERCISE_TYPE_BOOT_CAMP to "boot_camp",
                ExerciseSessionRecord.EXERCISE_TYPE_BOXING to "boxing",
                13 to "burpee",
                ExerciseSessionRecord.EXERCISE_TYPE_CRICKET to "cricket",
                13 to "crunch",
                ExerciseSessionRecord.EXERCISE_TYPE_DANCING to "dancing",
                ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING to "strength_training",
                ExerciseSessionRecord.EXERCISE_TYPE_ELLIPTICAL to "elliptical",
                ExerciseSessionRecord.EXERCISE_TYPE_EXERCISE_CLASS to "exercise_class",
                ExerciseSessionRecord.EXERCISE_TYPE_FENCING to "fencing",
                ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AMERICAN to "football_american",
                ExerciseSessionRecord.EXERCISE_TYPE_FOOTBALL_AUSTRALIAN to "football_australian",
                ExerciseSessionRecord.EXERCISE_TYPE_FRISBEE_DISC to "frisbee_disc",
                ExerciseSessionRecord.EXERCISE_TYPE_GOLF to "golf",
                ExerciseSessionRecord.EXERCISE_TYPE_GUIDED_BREATHING to "guided_breathing",
                ExerciseSessionRecord.EXERCISE_TYPE_GYMNASTICS to "gymnastics",
                ExerciseSessionRecord.EXERCISE_TYPE_HANDBALL to "handball",
                ExerciseSessionRecord.EXERCISE_TYPE_HIKING to "hiking",
                ExerciseSessionRecord.EXERCISE_TYPE_ICE_HOCKEY to "ice_hockey",
                ExerciseSessionRecord.EXERCISE_TYPE_ICE_SKATING to "ice_skating",
                ExerciseSessionRecord.EXERCISE_TYPE_MARTIAL_ARTS to "martial_arts",
                ExerciseSessionRecord.EXERCISE_TYPE_PADDLING to "paddling",
                ExerciseSessionRecord.EXERCISE_TYPE_PARAGLIDING to "para_gliding",
                ExerciseSessionRecord.EXERCISE_TYPE_PILATES to "pilates",
                ExerciseSessionRecord.EXERCISE_TYPE_RACQUETBALL to "racquetball",
                ExerciseSessionRecord.EXERCISE_TYPE_ROCK_CLIMBING to "rock_climbing",
                ExerciseSessionRecord.EXERCISE_TYPE_ROLLER_HOCKEY to "roller_hockey",
                ExerciseSessionRecord.EXERCISE_TYPE_ROWING to "rowing",
                ExerciseSessionRecord.EXERCISE_TYPE_ROWING_MACHINE to "rowing_machine",
                ExerciseSessionRecord.EXERCISE_TYPE_RUGBY to "rugby",
                ExerciseSessionRecord.EXERCISE_TYPE_RUNNING to "running",
                ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL to "running_treadmill",
                ExerciseSessionRecord.EXERCISE_TYPE_SAILING to "sailing",
                ExerciseSessionRecord.EXERCISE_TYPE_SCUBA_DIVING to "scuba_diving",
                ExerciseSessionRecord.EXERCISE_TYPE_SKATING to "skating",
                ExerciseSessionRecord.EXERCISE_TYPE_SKIING to "skiing",
                ExerciseSessionRecord.EXERCISE_TYPE_SNOWBOARDING to "snowboarding",
                ExerciseSessionRecord.EXERCISE_TYPE_SNOWSHOEING to "snowshoeing",
                ExerciseSessionRecord.EXERCISE_TYPE_SOCCER to "soccer",
                ExerciseSessionRecord.EXERCISE_TYPE_SOFTBALL to "softball",
                ExerciseSessionRecord.EXERCISE_TYPE_SQUASH to "squash",
                ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING to "stair_climbing",
                ExerciseSessionRecord.EXERCISE_TYPE_STAIR_CLIMBING_MACHINE to "stair_climbing_machine",
                ExerciseSessionRecord.EXERCISE_TYPE_STRETCHING to "stretching",
                ExerciseSessionRecord.EXERCISE_TYPE_SURFING to "surfing",
                ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER to "swimming_open_water",
                ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL to "swimming_pool",
                ExerciseSessionRecord.EXERCISE_TYPE_TABLE_TENNIS to "table_tennis",
                ExerciseSessionRecord.EXERCISE_TYPE_TENNIS to "tennis",
                ExerciseSessionRecord.EXERCISE_TYPE_VOLLEYBALL to "volleyball",
                ExerciseSessionRecord.EXERCISE_TYPE_WALKING to "walking",
                ExerciseSessionRecord.EXERCISE_TYPE_WATER_POLO to "water_polo",
                ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING to "weightlifting",
                ExerciseSessionRecord.EXERCISE_TYPE_WHEELCHAIR to "wheelchair",
                ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT to "workout",
                ExerciseSessionRecord.EXERCISE_TYPE_YOGA to "yoga",
                ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS to "calisthenics",
                ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING to "high_intensity_interval_training",
                ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING to "strength_training",
            ))[activityType] ?: "workout"
        }
    }
}
