/*
 * Reads a range of days from Health Connect one UTC day at a time and turns each day into a
 * DailyData record. Each record combines aggregate metrics with raw heart rate, HRV, SpO2 and
 * swimming stroke records, and is sent as JSON through HealthConnect.postDataToTerra. getDaily
 * runs on the class's own single-thread coroutine scope. For each day it makes one aggregate call
 * and four record reads, then builds, posts and clears the record. The caller's callback runs
 * once, when the launched coroutine finishes.
 */
package co.dalnorex.terra.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.SwimmingStrokesRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.samsung.models.DailyData
import co.dalnorex.terra.samsung.models.HRSampleS
import co.dalnorex.terra.samsung.models.HRVSampleS
import co.dalnorex.terra.samsung.models.Spo2SampleS
import com.google.gson.Gson
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Implementing CoroutineScope lets getDaily call launch directly, using the context defined below.
 */
class Daily(
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect) : CoroutineScope {

    /**
     * A plain Job is the parent of every getDaily coroutine, so a failure in one cancels it, and
     * later launches on this instance start already cancelled.
     */
    private val job: CompletableJob = Job()
    /**
     * All getDaily bodies run on one thread, so overlapping calls interleave at suspension points
     * instead of running in parallel.
     */
    override val coroutineContext: CoroutineContext =
        job + Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    private val gson = Gson()

    /**
     * startDate and endDate are epoch seconds, and both days are included. invokeOnCompletion
     * passes null only on normal completion, so the callback gets false on any exception or
     * cancellation.
     */
    fun getDaily(startDate: Long, endDate: Long, callback: (Boolean) -> Unit) = launch {
        // Truncation is in UTC because it works on an Instant. For example, 1700000000 becomes
        // 1699920000, which is 19675 × 86400.
        val startTime = Instant.ofEpochSecond(startDate).truncatedTo(ChronoUnit.DAYS).epochSecond

        // The range is inclusive, so a start and end on the same day give exactly one iteration.
        val endTime = Instant.ofEpochSecond(endDate).truncatedTo(ChronoUnit.DAYS).epochSecond
        // This set is cleared after each day's post, so each post carries that day only.
        var dailies = mutableSetOf<DailyData>()

        (startTime..endTime step ONE_DAY).forEach {

            // Here `it` is the day's start in epoch seconds. Every request in this iteration
            // covers the window from `it` to `it + ONE_DAY`.
            val request = AggregateRequest(
                metrics = setOf(
                    HeartRateRecord.BPM_MAX,
                    HeartRateRecord.BPM_MIN,
                    HeartRateRecord.BPM_AVG,
                    StepsRecord.COUNT_TOTAL,
                    DistanceRecord.DISTANCE_TOTAL,
                    ElevationGainedRecord.ELEVATION_GAINED_TOTAL,
                    FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL,
                    RestingHeartRateRecord.BPM_AVG,
                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                    TotalCaloriesBurnedRecord.ENERGY_TOTAL,
                    BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL,
                ),
                timeRangeFilter = TimeRangeFilter.between(
                    startTime = Instant.ofEpochSecond(it),
                    endTime = Instant.ofEpochSecond(it + ONE_DAY)
                )
            )

            // These sets are new each iteration, so each DailyData holds only its own day's
            // samples, even though dailies is cleared afterward.
            val hrSamples = mutableSetOf<HRSampleS>()
            val hrvSamples = mutableSetOf<HRVSampleS>()
            val spo2Samples = mutableSetOf<Spo2SampleS>()
            // Stays 0 rather than null when the day has no swimming records or the read returns
            // null.
            var swimmingStrokes: Long = 0

            val hrRequest = ReadRecordsRequest(
                recordType = HeartRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(
                    startTime = Instant.ofEpochSecond(it),
                    endTime = Instant.ofEpochSecond(it + ONE_DAY)
                )
            )

            val hrvRequest = ReadRecordsRequest(
                recordType = HeartRateVariabilityRmssdRecord::class,
                timeRangeFilter = TimeRangeFilter.between(
                    startTime = Instant.ofEpochSecond(it),
                    endTime = Instant.ofEpochSecond(it + ONE_DAY)
                )
            )

            val spo2Request = ReadRecordsRequest(
                recordType = OxygenSaturationRecord::class,
                timeRangeFilter = TimeRangeFilter.between(
                    startTime = Instant.ofEpochSecond(it),
                    endTime = Instant.ofEpochSecond(it + ONE_DAY)
                )
            )

            val swimmingRequest = ReadRecordsRequest(
                recordType = SwimmingStrokesRecord::class,
                timeRangeFilter = TimeRangeFilter.between(
                    startTime = Instant.ofEpochSecond(it),
                    endTime = Instant.ofEpochSecond(it + ONE_DAY)
                )
            )

            // A suspend call. If it or any read below throws, the remaining days are skipped and
            // the callback receives false.
            val aggregationResult = healthConnectClient.aggregate(request)

            // May return null, and the safe calls below then leave hrSamples empty.
            val hrAll = HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, hrRequest)

            hrAll?.records?.forEach {
                it.samples.forEach {
                    // Sample times are stored in epoch milliseconds, unlike the loop's seconds.
                    val time = it.time.toEpochMilli()
                    val bpm = it.beatsPerMinute
                    hrSamples.add(HRSampleS(bpm, time))
                }
            }

            val hrvAll = HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, hrvRequest)

            hrvAll?.records?.forEach {
                // Each HRV record holds a single reading, unlike heart rate records, which hold a
                // list of samples.
                val time = it.time.toEpochMilli()
                val hrv = it.heartRateVariabilityMillis
                hrvSamples.add(HRVSampleS(hrv, time))

            }

            val spo2All = HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, spo2Request)

            spo2All?.records?.forEach {
                val time = it.time.toEpochMilli()
                // Stores the percentage value itself, for example 97.0, not a fraction.
                val spo2 = it.percentage.value
                spo2Samples.add(Spo2SampleS(spo2, time))
            }

            val swimmingAll = HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, swimmingRequest)

            swimmingAll?.records?.forEach {
                // Stroke counts from every record in the window are summed into one daily total.
                swimmingStrokes += it.count
            }


            // Converts the window bounds to milliseconds for the metadata. For example, 1699920000
            // becomes 1699920000000.
            val startTimeT = it * 1000
            val endTimeT = (it + ONE_DAY) * 1000

            // Aggregate lookups return null when Health Connect has no data for that metric on
            // this day.
            val bpmMinAccess = aggregationResult[HeartRateRecord.BPM_MIN]
            val bpmMaxAccess = aggregationResult[HeartRateRecord.BPM_MAX]
            val bpmAvgAccess = aggregationResult[HeartRateRecord.BPM_AVG]
            // HRV has no aggregate metric in the request, so it is averaged here from the samples.
            // Readings of 40 and 50 ms give 45.0, and no readings give null.
            val hrvAvgAccess = if(hrvSamples.isEmpty()){
                null
            } else{
                hrvSamples.sumOf {
                    it.hrv
                }/hrvSamples.size.toDouble()
            }

            val restingAccess = aggregationResult[RestingHeartRateRecord.BPM_AVG]

            // Energy values are converted to kilocalories, and distance and elevation to meters. A
            // missing aggregate stays null through the safe call.
            val energyActiveAccess = aggregationResult[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.inKilocalories

            val energyBasalAccess = aggregationResult[BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL]?.inKilocalories

            val distanceAccess = aggregationResult[DistanceRecord.DISTANCE_TOTAL]?.inMeters

            val floorsAccess = aggregationResult[FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL]

            val elevationAccess = aggregationResult[ElevationGainedRecord.ELEVATION_GAINED_TOTAL]?.inMeters

            val stepsAccess = aggregationResult[StepsRecord.COUNT_TOTAL]

            val energyTotalAccess = aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories


            // The unnamed null fills whichever DailyData parameter sits in that position, between
            // hrvAvg and energyActive.
            dailies.add(
                DailyData(
                    metadataStartTime = startTimeT,
                    metadataEndTime = endTimeT,
                    hrSamples = hrSamples,
                    hrVarSamples = hrvSamples,
                    spo2Samples = spo2Samples,
                    bpmMin = bpmMinAccess,
                    bpmAvg = bpmAvgAccess,
                    bpmMax = bpmMaxAccess,
                    rhr = restingAccess,
                    hrvAvg = hrvAvgAccess,
                    null,
                    energyActive = energyActiveAccess,
                    energyBasal = energyBasalAccess,
                    distance = distanceAccess,
                    floors = floorsAccess,
                    elevation = elevationAccess,
                    steps = stepsAccess,
                    swimmingStrokes = swimmingStrokes,
                    energyTotal = energyTotalAccess
                )
            )

            // Posting happens inside the loop, once per day. Three days give three posts holding
            // one entry each.
            healthConnect.postDataToTerra(gson.toJson(dailies), "daily", devId)
            dailies.clear()
        }
    }.apply { invokeOnCompletion { callback(it == null) } }

    companion object {
        /**
         * The number of seconds in a day. It serves as both the loop step and the width of each
         * query window.
         */
        const val ONE_DAY: Long = 86400
    }
}
