/*
 * Reads exercise sessions from Health Connect for a time window, builds one activity summary per
 * session and posts the collection as JSON. getActivity queries the sessions in the window. For
 * each one it launches extractActivityData and joins it, so sessions are processed one after
 * another on the scope's single worker thread. extractActivityData reads several per-sample series
 * limited to that session's bounds, runs one aggregate query for totals and min/avg/max values,
 * and hands the finished ActivityData to a completion lambda. The collected set is serialized with
 * the shared Gson instance and passed to healthConnect.postDataToTerra with the type "activity"
 * and devId, and the caller's callback then learns whether the whole run completed normally.
 */
package co.dalnorex.terra.healthconnect

import android.util.Log

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.SwimmingStrokesRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import co.dalnorex.terra.samsung.models.ActivityData
import co.dalnorex.terra.samsung.models.CadenceSampleS
import co.dalnorex.terra.samsung.models.DistanceSampleS
import co.dalnorex.terra.samsung.models.ElevationSampleS
import co.dalnorex.terra.samsung.models.HRSampleS
import co.dalnorex.terra.samsung.models.HRVSampleS
import co.dalnorex.terra.samsung.models.PowerSampleS
import co.dalnorex.terra.samsung.models.SpeedSampleS

import com.google.gson.Gson

import java.time.Instant
import java.util.concurrent.Executors

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

class Activity(
    @PublishedApi internal val healthConnectClient: HealthConnectClient,
    @PublishedApi internal val devId: String,
    @PublishedApi internal val healthConnect: HealthConnect,
) : CoroutineScope {
    /**
     * Parent of every coroutine this scope launches, including those from extractActivityData; it
     * is a plain Job, so a child that fails cancels it and all its other children.
     */
    private val job = Job()

    /**
     * Built once, so every launch shares one single-thread dispatcher, while the same job is
     * always the parent, so cancelling job cancels every coroutine launched from this scope.
     */
    override val coroutineContext: CoroutineContext =
        job + Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /**
     * One Gson instance is reused for both the debug log and the uploaded payload.
     */
    @PublishedApi
    internal val gson = Gson()

    /**
     * Runs as its own coroutine in this scope and returns its Job. The result arrives only through
     * completion, called once after all reads finish, so callers that need the data must join the
     * returned Job as getActivity does. startDate and endDate bound every read and the aggregate,
     * while the duration comes from the session record itself.
     */
    @PublishedApi
    internal fun extractActivityData(
        startDate: Instant,
        endDate: Instant,
        activity: ExerciseSessionRecord,
        completion: (ActivityData) -> Unit,
    ) = launch {
        // Series are collected into mutable sets and passed into ActivityData as they are; a read
        // that yields nothing leaves its set empty rather than null.
        val heartRateSeriesData: MutableSet<HRSampleS> = mutableSetOf()
        val hrvSeriesData: MutableSet<HRVSampleS> = mutableSetOf()
        val powerSeriesData: MutableSet<PowerSampleS> = mutableSetOf()
        val elevationSeries: MutableSet<ElevationSampleS> = mutableSetOf()
        val distanceSeries: MutableSet<DistanceSampleS> = mutableSetOf()
        val speedSeries: MutableSet<SpeedSampleS> = mutableSetOf()
        val cadenceSeries: MutableSet<CadenceSampleS> = mutableSetOf()
        // Summed across all swimming stroke records in the window; it stays 0 when none are
        // returned, so strokes is never null.
        var totalStrokesInSwim = 0L

        // All totals and min/avg/max values come from one aggregate call over these metrics; a
        // metric with no data reads back as null when looked up below, and the ?. conversions
        // carry that null into the field.
        val metricRequests =
            arrayOf(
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
                SpeedRecord.SPEED_MAX,
                SpeedRecord.SPEED_MIN,
            )

        // Uses the same window as every per-record request below, so aggregates and series
        // describe the same span.
        val aggregateRequest =
            AggregateRequest(
                metricRequests.toSet(),
                timeRangeFilter = TimeRangeFilter.between(startTime = startDate, endTime = endDate),
            )


        // Requests
        val heartRateRequest =
            ReadRecordsRequest(
                HeartRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime = startDate, endTime = endDate),
            )

        val cadenceRequest =
            ReadRecordsRequest(
                CyclingPedalingCadenceRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime = startDate, endTime = endDate),
            )

        val hrvRequest =
            ReadRecordsRequest(
                HeartRateVariabilityRmssdRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime = startDate, endTime = endDate),
            )

        // Each distance record covers an interval, so the series below gets one sample per record,
        // stamped with its start time and holding that interval's distance.
        val distanceRequest =
            ReadRecordsRequest(
                DistanceRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime = startDate, endTime = endDate),
            )

        // Only the count of these records is used; they are not kept as a series.
        val swimmingStrokesRequest =
            ReadRecordsRequest(
                SwimmingStrokesRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime = startDate, endTime = endDate),
            )

        val elevationGainedRequest =
            ReadRecordsRequest(
                ElevationGainedRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime = startDate, endTime = endDate),
            )

        val powerRequest =
            ReadRecordsRequest(
                PowerRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime = startDate, endTime = endDate),
            )

        // Speed samples are built with the timestamp as the first argument, the reverse of the
        // heart rate, cadence and power samples.
        val speedRequest =
            ReadRecordsRequest(
                SpeedRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime = startDate, endTime = endDate),
            )

        // HR Series
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, heartRateRequest)?.records?.forEach { rec ->
            rec.samples.forEach { sample ->
                heartRateSeriesData.add(HRSampleS(sample.beatsPerMinute, sample.time.toEpochMilli()))
            }
        }
        // HRV Series
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, hrvRequest)?.records?.forEach { rec ->
            hrvSeriesData.add(HRVSampleS(rec.heartRateVariabilityMillis, rec.time.toEpochMilli()))
        }
        // Cadence Series
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, cadenceRequest)?.records?.forEach { rec ->
            rec.samples.forEach { sample ->
                cadenceSeries.add(CadenceSampleS(sample.revolutionsPerMinute, sample.time.toEpochMilli()))
            }
        }
        // Speed Series
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, speedRequest)?.records?.forEach { rec ->
            rec.samples.forEach { sample ->
                speedSeries.add(SpeedSampleS(sample.time.toEpochMilli(), sample.speed.inMetersPerSecond))
            }
        }
        // Distance Series
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, distanceRequest)?.records?.forEach { rec ->
            distanceSeries.add(DistanceSampleS(rec.startTime.toEpochMilli(), rec.distance.inMeters))
        }
        // Power Series
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, powerRequest)?.records?.forEach { rec ->
            rec.samples.forEach { sample ->
                powerSeriesData.add(PowerSampleS(sample.power.inWatts, sample.time.toEpochMilli()))
            }
        } // Elevation Series
        // Each elevation record contributes one sample stamped at its start time, holding the gain
        // over that record's interval.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, elevationGainedRequest)?.records?.forEach { rec ->
            elevationSeries.add(ElevationSampleS(rec.startTime.toEpochMilli(), rec.elevation.inMeters))
        }

        // Strokes in swimming
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, swimmingStrokesRequest)?.records?.forEach { rec ->
            totalStrokesInSwim += rec.count
        }

        // Suspends until the aggregate result is ready; an exception here ends this coroutine
        // before completion is called, so nothing is added for this session.
        val aggregateFromHealthConnect = healthConnectClient.aggregate(aggregateRequest)

        // Stays null when no HRV records were read, which avoids dividing by zero; for example,
        // samples of 40.0 and 50.0 ms give 90.0 / 2 = 45.0.
        var hrvAverage: Double? = null
        if (hrvSeriesData.isNotEmpty()) {
            var totalHRVs = 0.0
            hrvSeriesData.forEach { totalHRVs += it.hrv }
            hrvAverage = totalHRVs / hrvSeriesData.size
        }
        // Measured from the session record, so a session from 10:00:00 to 10:30:00 gives 1,800,000
        // ms; when called from getActivity this equals endDate minus startDate.
        val durationMillis = activity.endTime.toEpochMilli() - activity.startTime.toEpochMilli()

        // Altitude and position samples are always empty sets, and hrv_rmssd plus the peak,
        // std-dev and start speed fields are always null, because nothing here reads them;
        // calories_in_kcal takes active calories, while energy_in_kcal takes the total-calories
        // aggregate.
        val dataMain = ActivityData(
            metadata_start_time = startDate.toEpochMilli(),
            metadata_end_time = endDate.toEpochMilli(),
            heart_rate_samples = heartRateSeriesData,
            hrv_samples = hrvSeriesData,
            type = activity.exerciseType,
            altitude_samples = setOf(),
            power_samples = powerSeriesData,
            cadence_samples = cadenceSeries,
            position_samples = setOf(),
            elevation_samples = elevationSeries,
            hr_min = aggregateFromHealthConnect[HeartRateRecord.BPM_MIN],
            hr_avg = aggregateFromHealthConnect[HeartRateRecord.BPM_AVG],
            hr_max = aggregateFromHealthConnect[HeartRateRecord.BPM_MAX],
            hrv_rmssd = null,
            hrv_rmssd_avg = hrvAverage,
            duration_in_ms = durationMillis,
            calories_in_kcal = aggregateFromHealthConnect[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories,
            bmr_in_kcal = aggregateFromHealthConnect[BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL]?.inKilocalories,
            distance_in_meters = aggregateFromHealthConnect[DistanceRecord.DISTANCE_TOTAL]?.inMeters,
            speed_avg_in_m_s = aggregateFromHealthConnect[SpeedRecord.SPEED_AVG]?.inMetersPerSecond,
            speed_min_in_m_s = aggregateFromHealthConnect[SpeedRecord.SPEED_MIN]?.inMetersPerSecond,
            speed_max_in_m_s = aggregateFromHealthConnect[SpeedRecord.SPEED_MAX]?.inMetersPerSecond,
            speed_peak_in_m_s = null,
            speed_std_dev_in_m_s = null,
            speed_start_in_m_s = null,
            altitude_gain_in_meters = aggregateFromHealthConnect[ElevationGainedRecord.ELEVATION_GAINED_TOTAL]?.inMeters,
            floors_climbed = aggregateFromHealthConnect[FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL],
            steps = aggregateFromHealthConnect[StepsRecord.COUNT_TOTAL],
            strokes = totalStrokesInSwim,
            energy_in_kcal = aggregateFromHealthConnect[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories,
        )
        // Runs on the scope's single worker thread, the same one getActivity runs on, so the
        // lambda's add to values never overlaps with getActivity's own code.
        completion(dataMain)
    }

    /**
     * Returns the launched Job. callback runs from invokeOnCompletion and gets true only when the
     * coroutine completed normally; it gets false when the coroutine ended by an exception or
     * cancellation, including one caused by a failing extraction child. The epoch-millisecond
     * bounds select sessions, and each session's own start and end then bound its detailed reads.
     */
    @Suppress("LocalVariableName")
    fun getActivity(
        startDate: Long,
        endDate: Long,
        callback: (activityResults: Boolean) -> Unit,
    ) = launch {
        val exerciseSessionRequest =
            ReadRecordsRequest(
                ExerciseSessionRecord::class,
                timeRangeFilter =
                    TimeRangeFilter.between(
                        startTime = Instant.ofEpochMilli(startDate),
                        endTime = Instant.ofEpochMilli(endDate),
                    ),
            )
        // Filled by the completion lambdas; because each extraction is joined before the next
        // begins, every session's data is in the set before it is serialized.
        val values: MutableSet<ActivityData> = mutableSetOf()
        // A null result skips the loop, and an empty window yields no sessions; either way an
        // empty JSON array is still posted.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, exerciseSessionRequest)?.records?.forEach {
            // Logs each session record's toString under TAG.
            Log.d(TAG, it.toString())
            // Wait for each session's data so the posted set is complete
            extractActivityData(startDate = it.startTime, endDate = it.endTime, activity = it) { vals ->
                values.add(vals)
            }.join()
        }
        // mutableSetOf keeps insertion order, so sessions appear in the JSON in the order the read
        // returned them.
        Log.d(TAG, gson.toJson(values))
        // The upload runs inside this coroutine, so callback fires only after postDataToTerra
        // returns.
        healthConnect.postDataToTerra(gson.toJson(values), "activity", devId)
    }.apply { invokeOnCompletion { callback(it == null) } }

    companion object {
        /**
         * Log tag used by every Log.d call in this class.
         */
        const val TAG = "HCActivityGetter"
    }
}
