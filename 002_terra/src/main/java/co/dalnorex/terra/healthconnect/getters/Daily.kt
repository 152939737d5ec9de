/*
 * Builds a per-day health summary from Health Connect for a time range aligned to local days, and
 * returns it as JSON or posts it. getDaily runs in a coroutine and first reads five sample series
 * and the cadence records one after another, then the daily aggregates, all through the same
 * TimeRangeFilter and origin set. It then walks the window one day at a time, joining each day's
 * aggregate bucket with that day's samples into a DailyData. The list is serialized with Gson and
 * either posted with a fresh reference or handed back whole. Results arrive only through the
 * callback.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata.Companion.RECORDING_METHOD_MANUAL_ENTRY
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.getTimeZone
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.HealthConnect.Companion.readAggregateDataByDay
import co.dalnorex.terra.healthconnect.HealthConnect.Companion.readRecordsIfPermissionsIncluded
import co.dalnorex.terra.healthconnect.models.DailyData
import co.dalnorex.terra.healthconnect.models.FloorClimbedSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import co.dalnorex.terra.healthconnect.models.StepSamplesS
import com.google.gson.Gson
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.roundToLong

/**
 * Holds the client, the device id passed when posting, and the HealthConnect instance that
 * supplies both the coroutine scope and the post call.
 */
internal class Daily(private val healthConnectClient: HealthConnectClient,
                     private val devId: String,
                     private val healthConnect: HealthConnect
) {
    /**
     * One Gson instance, used only to serialize the day list at the end.
     */
    private val gson = Gson()
    /**
     * Read once when the object is built, so every later call uses this offset even if the device
     * zone changes. It is used as a fixed offset in seconds, so each day in the window is exactly
     * ONE_DAY long.
     */
    private val timezone = getTimeZone()
    /**
     * Returns the Job from launch straight away. No step catches exceptions, so if a read throws,
     * the coroutine ends and callback never runs. Each call builds its own lists, so concurrent
     * calls don't share sample state.
     */
    fun getDaily(
        packageName: String,
        startDate: Long,
        endDate: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (Boolean, String, TerraError?) -> Unit
    ) =
        healthConnect.launch {
            // Moves by the offset to local wall time, truncates to the local day, then moves back
            // to get local midnight. For example, with timezone = 3600 (UTC+1), 23:30Z is 00:30
            // local, and the window starts at 23:00Z that day. ZoneOffset.ofTotalSeconds throws if
            // the offset is beyond ±18 hours.
            val startInstant = Instant.ofEpochMilli(startDate).plusSeconds(timezone.toLong())
                .truncatedTo(ChronoUnit.DAYS)
                .atOffset(ZoneOffset.ofTotalSeconds(timezone)).toInstant()
                .minusSeconds(timezone.toLong())
            // Adds one day after truncating, so the end date's whole local day is included. When
            // startDate and endDate fall on the same local day, this gives exactly one 86400-second
            // window.
            val endInstant = Instant.ofEpochMilli(endDate).plusSeconds(timezone.toLong())
                .truncatedTo(ChronoUnit.DAYS)
                .atOffset(ZoneOffset.ofTotalSeconds(timezone)).toInstant().plusSeconds(ONE_DAY)
                .minusSeconds(timezone.toLong())
            // For the Health Connect app's own package name, an empty set is passed instead of
            // filtering by that package. Any other name limits reads and aggregates to records
            // written by that app.
            val dataOrigin = if (packageName != "com.google.android.apps.healthdata") setOf(DataOrigin(packageName)) else setOf()
            val dailies = mutableListOf<DailyData>()
            // Becomes true if any record read from any type in the window was manually entered,
            // and stays true after that.
            var manual = false
            val hrSeries = mutableListOf<HRSampleS>()
            val hrvSeries = mutableListOf<HRVSampleS>()
            val spo2Series = mutableListOf<Spo2SampleS>()
            val floorClimbedSamples = mutableListOf<FloorClimbedSampleS>()
            val stepSamples = mutableListOf<StepSamplesS>()

            // One filter, shared by every read and by the aggregate query, so samples and buckets
            // cover the same span.
            val timeFilter = TimeRangeFilter.between(startInstant, endInstant)

            // Each heart-rate record carries many timed samples, and they are flattened into one
            // series. A record's recording method is checked again for each of its samples, which
            // gives the same result.
            healthConnectClient.readRecordsIfPermissionsIncluded(
                HeartRateRecord::class,
                timeFilter,
                dataOrigin
            ).collect { response ->
                response.records.forEach { hrRecords ->
                    hrRecords.samples.forEach {
                        hrSeries.add(
                            HRSampleS(
                                it.beatsPerMinute,
                                it.time.toEpochMilli()
                            )
                        )
                        manual =
                            manual || hrRecords.metadata.recordingMethod == RECORDING_METHOD_MANUAL_ENTRY
                    }
                }

            }
            // Step records become interval samples keyed by their start time only. A record that
            // starts before the next midnight stays in that day even if it ends after it.
            healthConnectClient.readRecordsIfPermissionsIncluded(
                StepsRecord::class,
                timeFilter,
                dataOrigin
            ).collect { response ->
                response.records.forEach {
                    stepSamples.add(
                        StepSamplesS(
                            it.count,
                            it.startTime.toEpochMilli()
                        )
                    )
                    manual =
                        manual || it.metadata.recordingMethod == RECORDING_METHOD_MANUAL_ENTRY
                }

            }
            // Floors follow the same rule as steps: each record is placed by its start time.
            healthConnectClient.readRecordsIfPermissionsIncluded(
                FloorsClimbedRecord::class,
                timeFilter,
                dataOrigin
            ).collect { response ->
                response.records.forEach {
                    floorClimbedSamples.add(
                        FloorClimbedSampleS(
                            it.floors,
                            it.startTime.toEpochMilli()
                        )
                    )
                    manual =
                        manual || it.metadata.recordingMethod == RECORDING_METHOD_MANUAL_ENTRY
                }

            }
            // HRV records hold one value each. They feed both the per-day series and the per-day
            // mean worked out below.
            healthConnectClient.readRecordsIfPermissionsIncluded(
                HeartRateVariabilityRmssdRecord::class,
                timeFilter,
                dataOrigin
            ).collect { response ->
                response.records.forEach {
                    hrvSeries.add(
                        HRVSampleS(
                            it.heartRateVariabilityMillis,
                            it.time.toEpochMilli()
                        )
                    )
                    manual =
                        manual || it.metadata.recordingMethod == RECORDING_METHOD_MANUAL_ENTRY
                }

            }
            // The stored value is the numeric percentage taken from the Percentage wrapper.
            healthConnectClient.readRecordsIfPermissionsIncluded(
                OxygenSaturationRecord::class,
                timeFilter,
                dataOrigin
            ).collect { response ->
                response.records.forEach {
                    spo2Series.add(
                        Spo2SampleS(
                            it.percentage.value,
                            it.time.toEpochMilli()
                        )
                    )
                    manual =
                        manual || it.metadata.recordingMethod == RECORDING_METHOD_MANUAL_ENTRY
                }

            }
            // A running total across every cadence record in the window. Each day later uses it
            // only as a fallback step count.
            var stepsFromCadence = 0.0
            // devGoogleSenseData = true is passed only for this read. Example: a record that
            // starts at 10:00:00 with a sample at 10:01:00 at 120 steps per minute and another at
            // 10:01:30 at 100 adds 120*60/60 + 100*30/60 = 170 steps.
            healthConnectClient.readRecordsIfPermissionsIncluded(
                StepsCadenceRecord::class,
                timeFilter,
                dataOrigin,
                devGoogleSenseData = true)
                .collect { response ->
                    response.records.forEach { cadence ->
                        var tempInstant = cadence.startTime
                        // Steps per minute times the seconds since the previous sample
                        cadence.samples.forEach { sample ->
                            stepsFromCadence += (sample.rate * (sample.time.epochSecond - tempInstant.epochSecond) / 60)
                            // The first sample's interval is measured from the record's start
                            // time. Each later interval is measured from the sample before it.
                            tempInstant = sample.time
                        }
                        manual =
                            manual || cadence.metadata.recordingMethod == RECORDING_METHOD_MANUAL_ENTRY
                    }
                }
            // Returns result buckets, each with a startTime. The loop below matches each bucket to
            // a day by that start time.
            val aggregates = readAggregateDataByDay(healthConnectClient,
                setOf(
                    HeartRateRecord.BPM_MAX,
                    HeartRateRecord.BPM_MIN,
                    HeartRateRecord.BPM_AVG,
                    StepsRecord.COUNT_TOTAL,
                    DistanceRecord.DISTANCE_TOTAL,
                    ElevationGainedRecord.ELEVATION_GAINED_TOTAL,
                    ExerciseSessionRecord.EXERCISE_DURATION_TOTAL,
                    FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
                    RestingHeartRateRecord.BPM_AVG,
                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                    TotalCaloriesBurnedRecord.ENERGY_TOTAL,
                    BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL
                ), timeFilter, dataOrigin)

            // startInstant is already local midnight, so stepping by ONE_DAY always lands on later
            // local midnights. A window covering two local days runs the loop twice.
            var startOfDay = startInstant.epochSecond
            while (startOfDay < endInstant.epochSecond) {
                // A day has an aggregate only if a bucket starts at exactly this second. Otherwise
                // every aggregate field is null and the step count falls back to the cadence
                // total.
                val aggregate = aggregates.filter { it.startTime.epochSecond == startOfDay }.firstOrNull()?.result
                // Series are split into half-open days [start, start + ONE_DAY), so a sample at
                // exactly the next midnight goes to the next day. The manual flag and
                // stepsFromCadence are computed over the whole window, so every day gets the same
                // values. Steps use the cadence total only when the day has no aggregate step
                // count.
                val dayHrv = hrvSeries.filter { it.timestampInMilli < (startOfDay + ONE_DAY) * 1000 && it.timestampInMilli >= startOfDay * 1000 }
                // Day bounds are sent in milliseconds along with the offset in seconds. Average
                // HRV is the plain mean of that day's samples: 40 and 50 give 45, and no samples
                // give null. Durations are sent as milliseconds, energy in kilocalories, and
                // distance and elevation in meters.
                dailies.add(DailyData(
                    startOfDay * 1000,
                    (startOfDay + ONE_DAY) * 1000, timezone,
                    manual,
                    hrSeries.filter { it.timestampInMilli < (startOfDay + ONE_DAY) * 1000 && it.timestampInMilli >= startOfDay * 1000 },
                    dayHrv,
                    spo2Series.filter { it.timestampInMilli < (startOfDay + ONE_DAY) * 1000 && it.timestampInMilli >= startOfDay * 1000 },
                    emptyList(),
                    emptyList(),
                    stepSamples.filter { it.timestampInMilli < (startOfDay + ONE_DAY) * 1000 && it.timestampInMilli >= startOfDay * 1000 },
                    emptyList(),
                    floorClimbedSamples.filter { it.timestampInMilli < (startOfDay + ONE_DAY) * 1000 && it.timestampInMilli >= startOfDay * 1000 },
                    aggregate?.get(HeartRateRecord.BPM_MIN),
                    aggregate?.get(HeartRateRecord.BPM_AVG),
                    aggregate?.get(HeartRateRecord.BPM_MAX),
                    aggregate?.get(RestingHeartRateRecord.BPM_AVG),
                    dayHrv.takeIf { it.isNotEmpty() }?.sumOf{it.hrv}?.div(dayHrv.size),
                    aggregate?.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)?.toMillis(),
                    aggregate?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories,
                    aggregate?.get(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)?.inKilocalories,
                    aggregate?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters,
                    aggregate?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters,
                    aggregate?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL),
                    aggregate?.get(StepsRecord.COUNT_TOTAL) ?: stepsFromCadence.roundToLong(),
                    null,
                    aggregate?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories))
                // Stops when startOfDay reaches endInstant, since endInstant is also a local
                // midnight.
                startOfDay += ONE_DAY
            }
            // All days are serialized together as one JSON array, including days with no data.
            val dataString = gson.toJson(dailies)
            if (toWebhook) {
                // A new random reference for each post. The caller gets only this reference, not
                // the JSON.
                val payloadRef = UUID.randomUUID().toString()
                healthConnect.postDataToTerra(
                    dataString,
                    "daily",
                    devId,
                    packageName,
                    payloadRef,
                    triggeredByScheduler
                )
                // Reports success once postDataToTerra has returned. No outcome of the post is
                // checked here.
                callback(true, payloadRef, null)
            } else {
                // Without the webhook, the whole JSON array goes back through the callback.
                callback(true, dataString, null)
            }
        }

    companion object {
        const val TAG = "HCDailyGetter"
        /**
         * The length of one day in seconds. It is used for the window end, the day step and the
         * half-open sample ranges.
         */
        const val ONE_DAY = 86400L
    }
}
