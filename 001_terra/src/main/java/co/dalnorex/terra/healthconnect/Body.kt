/*
 * Reads body measurements from Health Connect one UTC day at a time, turns each record type into
 * the matching sample objects, and posts each day as a single BodyData list serialized with Gson.
 * getBody launches one coroutine on this class's own scope. For each day it builds twelve read
 * requests over the same window, reads each one through
 * HealthConnect.readRecordsIfPermissionsIncluded and fills that day's sets. It then posts the day
 * through the HealthConnect instance before moving to the next day. The caller learns the outcome
 * only through the callback, which fires once the whole range has been handled or the coroutine
 * stops early.
 */
package co.dalnorex.terra.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import co.dalnorex.terra.samsung.models.BMRSampleS
import co.dalnorex.terra.samsung.models.BloodGlucoseSampleS
import co.dalnorex.terra.samsung.models.BloodPressureSampleS
import co.dalnorex.terra.samsung.models.BodyData
import co.dalnorex.terra.samsung.models.BodyFatSampleS
import co.dalnorex.terra.samsung.models.BodyTemperatureS
import co.dalnorex.terra.samsung.models.BoneMassSampleS
import co.dalnorex.terra.samsung.models.HRSampleS
import co.dalnorex.terra.samsung.models.HRVSampleS
import co.dalnorex.terra.samsung.models.HeightSampleS
import co.dalnorex.terra.samsung.models.LeanBodySampleS
import co.dalnorex.terra.samsung.models.Spo2SampleS
import co.dalnorex.terra.samsung.models.WeightSampleS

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
 * Reads go through healthConnectClient, uploads go through healthConnect, and devId is passed
 * unchanged with every post.
 */
class Body(val healthConnectClient: HealthConnectClient, val devId: String, val healthConnect: HealthConnect) : CoroutineScope {
    /**
     * Parent of every job returned by getBody, so several getBody calls run one after another on
     * the single dispatcher thread instead of in parallel.
     */
    private val job: CompletableJob = Job()
    /**
     * Built once, so every launch shares one single-thread dispatcher and the one shared job.
     * Cancelling the job cancels everything launched from this scope.
     */
    override val coroutineContext: CoroutineContext =
        job + Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * One Gson instance is reused for every post; all uses run on the scope's single thread.
     */
    val gson = Gson()

    /**
     * startDate and endDate are epoch seconds. The returned Job lets the caller cancel or join.
     * callback gets true only if the coroutine completes normally, and false if it throws or is
     * cancelled, so the caller should not assume which thread runs it.
     */
    fun getBody(startDate: Long, endDate: Long, callback: (Boolean) -> Unit): Job {
        // Registering the completion handler inside apply attaches it before the Job is returned.
        // If any read or post throws, the loop stops: days already posted stay posted, later days
        // are never read, and the callback gets false.
        return launch {
            // Truncation snaps the start to UTC midnight, e.g. 90000 (01:00 on the second epoch
            // day) becomes 86400, so the first window covers that whole day.
            val startDateAdjusted = Instant.ofEpochSecond(startDate).truncatedTo(ChronoUnit.DAYS).epochSecond
            // The end is snapped the same way and the range below includes it, so the day
            // containing endDate is read in full. If the adjusted end is before the adjusted
            // start, the loop never runs, nothing is posted and the callback still gets true.
            val endDateAdjusted = Instant.ofEpochSecond(endDate).truncatedTo(ChronoUnit.DAYS).epochSecond

            // This set outlives the loop but is cleared after each post, so every post carries
            // only the day just read.
            val bodies: MutableSet<BodyData> = mutableSetOf()

            // One entry per day; each day's data is posted after that day is read
            for (day in startDateAdjusted..endDateAdjusted step Daily.ONE_DAY) {

                // These sets are created fresh on every iteration, so samples from one day never
                // leak into the next day's BodyData.
                val hrSeries: MutableSet<HRSampleS> = mutableSetOf()
                val hrvSeries: MutableSet<HRVSampleS> = mutableSetOf()
                val weightSeries: MutableSet<WeightSampleS> = mutableSetOf()
                val heightSeries: MutableSet<HeightSampleS> = mutableSetOf()
                val fatBodySeries: MutableSet<BodyFatSampleS> = mutableSetOf()
                val bloodPresSeries: MutableSet<BloodPressureSampleS> = mutableSetOf()
                val bloodGlucSeries: MutableSet<BloodGlucoseSampleS> = mutableSetOf()
                val oxySatSeries: MutableSet<Spo2SampleS> = mutableSetOf()
                val leanBodySeries: MutableSet<LeanBodySampleS> = mutableSetOf()
                val bodyTempSeries: MutableSet<BodyTemperatureS> = mutableSetOf()
                val boneMassSeries: MutableSet<BoneMassSampleS> = mutableSetOf()
                val bmrSeries: MutableSet<BMRSampleS> = mutableSetOf()

                // Every request below uses the same window, from day to day plus Daily.ONE_DAY, so
                // each record type is fetched for exactly the day being built.
                val hrReadRecordsRequest = ReadRecordsRequest<HeartRateRecord>(
                    timeRangeFilter = TimeRangeFilter.between(
                        Instant.ofEpochSecond(day), Instant.ofEpochSecond(day + Daily.ONE_DAY)
                    ),
                )

                val weightReadRecordsRequest = ReadRecordsRequest<WeightRecord>(
                    timeRangeFilter = TimeRangeFilter.between(
                        Instant.ofEpochSecond(day), Instant.ofEpochSecond(day + Daily.ONE_DAY)
                    ),
                )

                val heightReadRecordsRequest = ReadRecordsRequest<HeightRecord>(
                    timeRangeFilter = TimeRangeFilter.between(
                        Instant.ofEpochSecond(day), Instant.ofEpochSecond(day + Daily.ONE_DAY)
                    ),
                )

                val fatBodyReadRecordsRequest = ReadRecordsRequest<BodyFatRecord>(
                    timeRangeFilter = TimeRangeFilter.between(
                        Instant.ofEpochSecond(day), Instant.ofEpochSecond(day + Daily.ONE_DAY)
                    ),
                )

                val bmrReadRecordsRequest = ReadRecordsRequest<BasalMetabolicRateRecord>(
                    timeRangeFilter = TimeRangeFilter.between(
                        Instant.ofEpochSecond(day), Instant.ofEpochSecond(day + Daily.ONE_DAY)
                    ),
                )

                val bloodPresReadRecordRequest = ReadRecordsRequest<BloodPressureRecord>(
                    timeRangeFilter = TimeRangeFilter.between(
                        Instant.ofEpochSecond(day), Instant.ofEpochSecond(day + Daily.ONE_DAY)
                    ),
                )

                val bloodGlucReadRecordsRequest = ReadRecordsRequest<BloodGlucoseRecord>(
                    timeRangeFilter = TimeRangeFilter.between(
                        Instant.ofEpochSecond(day), Instant.ofEpochSecond(day + Daily.ONE_DAY)
                    ),
                )

                val oxySatReadRecordsRequest = ReadRecordsRequest<OxygenSaturationRecord>(
                    timeRangeFilter = TimeRangeFilter.between(
                        Instant.ofEpochSecond(day), Instant.ofEpochSecond(day + Daily.ONE_DAY)
                    ),
                )

                val leanBodyRecordsRequest = ReadRecordsRequest<LeanBodyMassRecord>(
                    timeRangeFilter = TimeRangeFilter.between(
                        Instant.ofEpochSecond(day), Instant.ofEpochSecond(day + Daily.ONE_DAY)
                    ),
                )

                val bodyTempRecordRequest = ReadRecordsRequest<BodyTemperatureRecord>(
                    timeRangeFilter = TimeRangeFilter.between(
                        Instant.ofEpochSecond(day), Instant.ofEpochSecond(day + Daily.ONE_DAY)
                    ),
                )

                val hrvReadRecordsRequest = ReadRecordsRequest<HeartRateVariabilityRmssdRecord>(
                    timeRangeFilter = TimeRangeFilter.between(
                        Instant.ofEpochSecond(day), Instant.ofEpochSecond(day + Daily.ONE_DAY)
                    ),
                )

                val boneMassReadRecordsRequest = ReadRecordsRequest<BoneMassRecord>(
                    timeRangeFilter = TimeRangeFilter.between(
                        Instant.ofEpochSecond(day), Instant.ofEpochSecond(day + Daily.ONE_DAY)
                    ),
                )


                // A null response leaves that series empty and the day still gets posted. Heart
                // rate records are series, so every inner sample is flattened into its own
                // HRSampleS with its own timestamp rather than the record's.
                HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, hrReadRecordsRequest)?.records?.forEach {
                    it.samples.forEach { hrSample ->
                        hrSeries.add(HRSampleS(hrSample.beatsPerMinute, hrSample.time.toEpochMilli()))
                    }
                }

                // Weight, height, body fat and the other point-in-time records give one sample per
                // record, stamped with the record time in epoch milliseconds.
                HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, weightReadRecordsRequest)?.records?.forEach {
                    weightSeries.add(WeightSampleS(it.time.toEpochMilli(), it.weight.inKilograms))
                }

                HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, heightReadRecordsRequest)?.records?.forEach {
                    heightSeries.add(HeightSampleS(it.time.toEpochMilli(), it.height.inMeters))
                }

                HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, hrvReadRecordsRequest)?.records?.forEach {
                    // HRVSampleS, HRSampleS and Spo2SampleS take the value first and the timestamp
                    // second, unlike the other sample types. Any new sample type must match its
                    // own constructor's order.
                    hrvSeries.add(HRVSampleS(it.heartRateVariabilityMillis, it.time.toEpochMilli()))
                }

                HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, fatBodyReadRecordsRequest)?.records?.forEach {
                    // percentage.value is passed through as a percent value, with no conversion to
                    // a fraction.
                    fatBodySeries.add(BodyFatSampleS(it.time.toEpochMilli(), it.percentage.value))
                }

                HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, bloodGlucReadRecordsRequest)?.records?.forEach {
                    // Glucose is always converted to millimoles per liter, whatever unit the
                    // record was stored in.
                    bloodGlucSeries.add(BloodGlucoseSampleS(it.time.toEpochMilli(), it.level.inMillimolesPerLiter))
                }

                HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, bloodPresReadRecordRequest)?.records?.forEach {
                    // Systolic comes before diastolic, and both are in millimeters of mercury.
                    bloodPresSeries.add(BloodPressureSampleS(it.time.toEpochMilli(), it.systolic.inMillimetersOfMercury, it.diastolic.inMillimetersOfMercury))
                }

                HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, oxySatReadRecordsRequest)?.records?.forEach {
                    // Oxygen saturation percent comes first, then the time.
                    oxySatSeries.add(Spo2SampleS(it.percentage.value, it.time.toEpochMilli()))
                }

                HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, leanBodyRecordsRequest)?.records?.forEach {
                    // Lean body mass and bone mass are both sent in kilograms.
                    leanBodySeries.add(LeanBodySampleS(it.time.toEpochMilli(), it.mass.inKilograms))
                }

                HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, boneMassReadRecordsRequest)?.records?.forEach {
                    boneMassSeries.add(BoneMassSampleS(it.time.toEpochMilli(), it.mass.inKilograms))
                }

                HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, bodyTempRecordRequest)?.records?.forEach {
                    // Temperature is always sent in Celsius.
                    bodyTempSeries.add(BodyTemperatureS(it.time.toEpochMilli(), it.temperature.inCelsius))
                }

                HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, bmrReadRecordsRequest)?.records?.forEach {
                    // BMR is sent in kilocalories per day.
                    bmrSeries.add(BMRSampleS(it.time.toEpochMilli(), it.basalMetabolicRate.inKilocaloriesPerDay))
                }

                // The day's bounds are converted from seconds to milliseconds so they share a unit
                // with the sample timestamps, e.g. day 86400 gives a start of 86400000. The series
                // arguments must follow BodyData's parameter order exactly.
                bodies.add(BodyData(day * 1000, (day + Daily.ONE_DAY) * 1000, heightSeries, weightSeries, fatBodySeries, hrvSeries, hrSeries, bmrSeries, oxySatSeries, bloodGlucSeries, bloodPresSeries, bodyTempSeries, boneMassSeries,leanBodySeries))

                // The post after day N carries day N only.
                healthConnect.postDataToTerra(gson.toJson(bodies), "body", devId)
                // gson.toJson has already produced the string before this clear runs, so emptying
                // the set here does not change what was sent.
                bodies.clear()

            }
        }.apply { invokeOnCompletion { callback(it == null) } }
    }
}
