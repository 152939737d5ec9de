/*
 * Builds one summary per calendar day over a date span from Health Connect data written by a
 * single source app, and hands the result back as JSON. Each day gets aggregate metrics plus raw
 * heart rate, HRV and SpO2 samples. getDaily runs as a coroutine on a thread pool shared by every
 * Daily. Within that coroutine, days are processed in order, and each day's aggregate query and
 * three record reads run one after another. The JSON array is either posted through
 * HealthConnect.postDataToTerra under a random reference id, with that id passed to the callback,
 * or passed to the callback directly.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregationResult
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
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.timeZone
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.DailyData
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import com.google.gson.Gson
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Acts as its own CoroutineScope, so every coroutine started by getDaily is a child of job and
 * runs on the shared dispatcher.
 */
class Daily constructor(
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect
) : CoroutineScope {
    /**
     * Parent of all coroutines launched by this instance; cancelling it would cancel every read
     * still in progress.
     */
    private val job: CompletableJob = Job()
    private val gson = Gson()

    /**
     * Recomputed on each access, combining this instance's job with the shared pool.
     */
    override val coroutineContext: CoroutineContext
        get() = job + dispatcher

    companion object {
        const val TAG = "HCDailyGetter"
        // One pool for every Daily, so reading the context starts no new threads.
        private val dispatcher = Executors.newFixedThreadPool(4).asCoroutineDispatcher()
        /**
         * Seconds in a day; used both as the loop step and as the length of each day window.
         */
        const val ONE_DAY = 86400L
    }

    /**
     * Returns the Job from launch at once without blocking; startDate and endDate are epoch
     * milliseconds.
     */
    fun getDaily(
        packageName: String,
        startDate: Long,
        endDate: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (isSuccess: Boolean, payloadOrReferenceId: String, err: TerraError?) -> Unit
    ) = launch {


        // Truncation works in UTC. For example, 1_700_000_000_000 ms becomes 1_700_000_000 s and
        // is truncated to 1_699_920_000, the UTC midnight before it.
        val startTime: Long = Instant.ofEpochMilli(startDate).truncatedTo(ChronoUnit.DAYS).epochSecond
        val endTime: Long = Instant.ofEpochMilli(endDate).truncatedTo(ChronoUnit.DAYS).epochSecond

        val dataOrigins = setOf(DataOrigin(packageName))

        val dailyBulkArray:MutableSet<DailyData> = mutableSetOf()

        // The range is inclusive, so both the start and end days produce an entry. If startDate's
        // day is after endDate's day, the loop never runs and the payload is an empty JSON array.
        for (i in startTime..endTime step ONE_DAY) {

            // New sets are created each iteration so samples from one day never leak into the next
            // day's entry.
            val hrSamples:MutableSet<HRSampleS> = mutableSetOf()
            val hrvSamples:MutableSet<HRVSampleS> = mutableSetOf()
            val spo2Samples:MutableSet<Spo2SampleS> = mutableSetOf()

            // Day boundaries are shifted by the time zone offset
            val nextDay = i + ONE_DAY
            // timeZone is subtracted from epoch seconds to move UTC midnight to local midnight.
            // For example, with timeZone 3600 the day at 1_699_920_000 starts at 1_699_916_400.
            val startInstant = Instant.ofEpochSecond(i - timeZone)
            val endInstant = Instant.ofEpochSecond(nextDay - timeZone)

            val filter = TimeRangeFilter.between(startInstant,endInstant)

            val hrRequest = ReadRecordsRequest(
                recordType = HeartRateRecord::class,
                timeRangeFilter = filter,
                dataOriginFilter = dataOrigins
            )

            val hrvRequest = ReadRecordsRequest(
                recordType = HeartRateVariabilityRmssdRecord::class,
                timeRangeFilter = filter,
                dataOriginFilter = dataOrigins
            )

            val spo2Request = ReadRecordsRequest(
                recordType = OxygenSaturationRecord::class,
                timeRangeFilter = filter,
                dataOriginFilter = dataOrigins
            )
            // A null result leaves every aggregate-derived field null for this day, while the raw
            // sample lists are still filled below.
            val aggRecs:AggregationResult? = HealthConnect.readAggregateData(
                healthConnectClient = healthConnectClient,
                metrics =  setOf(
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
                    BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL
                ),
                timeRangeFilter = filter,
                dataOriginFilter = dataOrigins
            )

            // collect suspends until the flow finishes, so this read completes before the HRV read
            // starts. Each heart rate record can hold many samples, and they are flattened into
            // one list with millisecond timestamps.
            HealthConnect
                .readRecordsIfPermissionsIncluded(
                    healthConnectClient = healthConnectClient,
                    request = hrRequest
                )
                .collect{ resp : ReadRecordsResponse<HeartRateRecord> ->
                    resp.records.forEach { rec ->
                        rec.samples.forEach { hr ->
                            hrSamples.add(HRSampleS(hr.beatsPerMinute,hr.time.toEpochMilli()))
                        }
                    }
                }

            // Each HRV record carries a single RMSSD value, so one sample is added per record.
            HealthConnect
                .readRecordsIfPermissionsIncluded(
                    healthConnectClient = healthConnectClient,
                    request = hrvRequest
                )
                .collect{ resp : ReadRecordsResponse<HeartRateVariabilityRmssdRecord> ->
                    resp.records.forEach { rec ->
                        hrvSamples.add(HRVSampleS(
                            rec.heartRateVariabilityMillis,
                            rec.time.toEpochMilli())
                        )
                    }
                }

            // percentage.value is the saturation as a percentage figure, stored with the record
            // time in epoch milliseconds.
            HealthConnect
                .readRecordsIfPermissionsIncluded(
                    healthConnectClient = healthConnectClient,
                    request = spo2Request
                )
                .collect{ resp : ReadRecordsResponse<OxygenSaturationRecord> ->
                    resp.records.forEach { rec ->
                        spo2Samples.add(Spo2SampleS(
                            rec.percentage.value,
                            rec.time.toEpochMilli()))
                    }
                }

            // These are the same offset-shifted boundaries used for the query filter, converted to
            // milliseconds. For example, 1_699_916_400 becomes 1_699_916_400_000.
            val start = (i - timeZone) * 1000
            val end = (i + ONE_DAY - timeZone) * 1000
            val bpmMin = aggRecs?.get(HeartRateRecord.BPM_MIN)
            val bpmAvg = aggRecs?.get(HeartRateRecord.BPM_AVG)
            val bpmMax = aggRecs?.get(HeartRateRecord.BPM_MAX)
            val hrvs = hrvSamples.map{ it.hrv}
            // This is the plain mean of the raw HRV samples. It is null when there are no samples,
            // because averaging an empty list would give NaN.
            val hrvDailyAverage = if (hrvs.isNotEmpty()) {hrvs.average()} else {null}
            val restingHR = aggRecs?.get(RestingHeartRateRecord.BPM_AVG)
            // vo2Max here and rmr below are always sent as null.
            val vo2Max = null
            // metricRecs carries active calories burned, in kilocalories, rather than a general
            // metric.
            val metricRecs = aggRecs?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.inKilocalories
            val bmDailyKcalTotals = aggRecs?.get(BasalMetabolicRateRecord.BASAL_CALORIES_TOTAL)?.inKilocalories
            val distanceInMeters = aggRecs?.get(DistanceRecord.DISTANCE_TOTAL)?.inMeters
            val floorsClimbed = aggRecs?.get(FloorsClimbedRecord.FLOORS_CLIMBED_TOTAL)
            val elevationGained = aggRecs?.get(ElevationGainedRecord.ELEVATION_GAINED_TOTAL)?.inMeters
            val stepsCount = aggRecs?.get(StepsRecord.COUNT_TOTAL)
            val tee = aggRecs?.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.inKilocalories

            val dailyData = DailyData(
                start = start,
                end = end,
                hrSamples = hrSamples,
                hrvSamples = hrvSamples,
                spo2Samples = spo2Samples,
                heartRateMin = bpmMin,
                heartRateAvg = bpmAvg,
                heartRateMax = bpmMax,
                restingHeartRate = restingHR,
                hrvRmssd = hrvDailyAverage,
                rmr = null,
                metricRecs = metricRecs,
                bmDailyKcalTotals = bmDailyKcalTotals,
                distanceInMeters = distanceInMeters,
                elevationGained = elevationGained,
                floorsClimbed = floorsClimbed,
                stepsCount = stepsCount,
                vo2Max = vo2Max,
                tee = tee
            )

            // One entry is added per day in the range, in loop order.
            dailyBulkArray.add(dailyData)
        }

        // The whole range is serialized as a single JSON array of day entries.
        val payloadString = gson.toJson(dailyBulkArray)

        if (toWebhook) {
            // A fresh random UUID is sent as userId with the post and also returned to the caller
            // as the reference for this payload.
            val payloadRef = UUID.randomUUID().toString()
            healthConnect.postDataToTerra(
                payload = payloadString,
                dataType = "daily",
                devId = devId,
                packageName = packageName,
                userId = payloadRef,
                isBackgroundCall = triggeredByScheduler,
            )
            // After postDataToTerra returns, the callback receives the reference id in place of
            // the payload.
            callback(true,payloadRef,null)
        } else {
            // When not posting, the callback receives the full JSON payload itself.
            callback(true,payloadString,null)
        }
    }
}
