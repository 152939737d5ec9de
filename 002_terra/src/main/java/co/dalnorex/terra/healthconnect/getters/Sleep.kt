/*
 * Reads sleep sessions from Health Connect within a date window and turns each one into a
 * SleepData value. For each session it adds the stage list, the heart rate, HRV, SpO2 and
 * respiratory samples that fall within the session's span and share its data origin, and min, max
 * and average heart rate aggregates. getSleep launches a coroutine on healthConnect, reads the
 * sessions, and calls extractSleepData for each one in turn. It then serializes the whole list
 * with Gson. The JSON is either passed to healthConnect.postDataToTerra, with a fresh ID sent to
 * the callback, or sent to the callback directly.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.BreathSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import co.dalnorex.terra.healthconnect.models.SleepData
import co.dalnorex.terra.healthconnect.models.SleepSampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import co.dalnorex.terra.timeZone
import com.google.gson.Gson
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no per-call state apart from the shared Gson instance, and devId is used only when
 * forwarding the payload through postDataToTerra.
 */
class Sleep(
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect
    ) {
    private val gson = Gson()

    /**
     * Runs four record reads and one aggregate read one after another, each bounded by the
     * session's start and end times. Nothing is launched inside the coroutineScope, so a session
     * is fully built before this returns.
     */
    private suspend fun extractSleepData(sleepSession: SleepSessionRecord): SleepData = coroutineScope {
        var heartRate: HRSampleS
        var hrv: HRVSampleS
        var spo2: Spo2SampleS
        var sleepStage: SleepSampleS
        var breath: BreathSampleS

        val heartRateSeries: ArrayList<HRSampleS> = ArrayList()
        val hrvSeries: ArrayList<HRVSampleS> = ArrayList()
        val spo2Series: ArrayList<Spo2SampleS> = ArrayList()
        val sleepStageSeries: ArrayList<SleepSampleS> = ArrayList()
        val breathSeries: ArrayList<BreathSampleS> = ArrayList()

        // extract available sleep stages
        for (stage in sleepSession.stages) {
            sleepStage = SleepSampleS(
                sleep_stage = sleepStageConverter(stage.stage),
                start_time = stage.startTime.toEpochMilli(),
                end_time = stage.endTime.toEpochMilli()
            )
            sleepStageSeries.add(sleepStage)
        }

         // Limits every read below to the app that wrote the session, so samples from other
         // sources that overlap the same night are left out.
         var dataOrigins = setOf(sleepSession.metadata.dataOrigin)

        val sDate = sleepSession.startTime
        val eDate = sleepSession.endTime

        // use collect to get all chunks of data
        // abstracted into a utility

        // extract heart rate data
        HealthConnect.readRecordsIfPermissionsIncluded(
            healthConnectClient = healthConnectClient,
            dataType = HeartRateRecord::class,
            timeRange = TimeRangeFilter.between(sDate, eDate),
            dataOrigins = dataOrigins
        ).collect { response ->
            for (record in response.records) {
                // A HeartRateRecord carries many timed samples, so they are flattened into one
                // series, unlike the single-point HRV, SpO2 and respiratory records below.
                for (sample in record.samples) {
                    heartRate = HRSampleS(
                        hr = sample.beatsPerMinute,
                        timestampInMilli = sample.time.toEpochMilli()
                    )
                    heartRateSeries.add(heartRate)
                }
            }
        }

        // extract hrv data
        HealthConnect.readRecordsIfPermissionsIncluded(
            healthConnectClient = healthConnectClient,
            dataType = HeartRateVariabilityRmssdRecord::class,
            timeRange = TimeRangeFilter.between(sDate, eDate),
            dataOrigins = dataOrigins
        ).collect { response ->
            for (record in response.records) {
                hrv = HRVSampleS(
                    timestampInMilli = record.time.toEpochMilli(),
                    hrv = record.heartRateVariabilityMillis
                )
                hrvSeries.add(hrv)
            }
        }

        // extract spo2 data
        HealthConnect.readRecordsIfPermissionsIncluded(
            healthConnectClient = healthConnectClient,
            dataType = OxygenSaturationRecord::class,
            timeRange = TimeRangeFilter.between(sDate, eDate),
            dataOrigins = dataOrigins
        ).collect { response ->
            for (record in response.records) {
                // percentage is a Percentage wrapper, and value takes its plain double.
                spo2 = Spo2SampleS(
                    Spo2Percentage = record.percentage.value,
                    timestampInMilli = record.time.toEpochMilli(),
                )
                spo2Series.add(spo2)
            }
        }

        // extract breath data
        HealthConnect.readRecordsIfPermissionsIncluded(
            healthConnectClient = healthConnectClient,
            dataType = RespiratoryRateRecord::class,
            timeRange = TimeRangeFilter.between(sDate, eDate),
            dataOrigins = dataOrigins
        ).collect { response ->
            for (record in response.records) {
                breath = BreathSampleS(
                    breathPerMin = record.rate,
                    timestampInMilli = record.time.toEpochMilli(),
                )
                breathSeries.add(breath)
            }
        }

        // aggregate values
        val data = HealthConnect.readAggregateData(
            healthConnectClient,
            metrics = setOf(
                HeartRateRecord.BPM_MIN,
                HeartRateRecord.BPM_MAX,
                HeartRateRecord.BPM_AVG
            ),
            timeRange = TimeRangeFilter.between(sDate, eDate),
            dataOrigins = dataOrigins,
        )

        // The aggregate result may be null, and then all three heart rate summaries are null.
        // avgHrv is the plain mean of the HRV samples; for example, 40, 50 and 60 ms give 150 /
        // 3.0 = 50.0. It is null when there are no samples, which avoids dividing by zero. manual
        // is true only for the manual-entry recording method.
        val sleepData = SleepData (
            startTimeInMilli = sDate.toEpochMilli(),
            endTimeInMilli = eDate.toEpochMilli(),
            manual = sleepSession.metadata.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY,
            spo2 = spo2Series,
            hr = heartRateSeries,
            hrv = hrvSeries,
            sleepSamples = sleepStageSeries,
            avgHr = data?.get(HeartRateRecord.BPM_AVG),
            minHr = data?.get(HeartRateRecord.BPM_MIN),
            maxHr = data?.get(HeartRateRecord.BPM_MAX),
            avgHrv = if (hrvSeries.isNotEmpty()) hrvSeries.sumOf { it.hrv } / hrvSeries.size.toDouble() else null,
            respiratoryData = breathSeries
        )

        return@coroutineScope sleepData
    }

    companion object {
        const val TAG = "HCSleepGetter"

        /**
         * The when has no else branch, so any stage code not listed keeps the initial value and
         * maps to "unknown".
         */
        fun sleepStageConverter(stage: Int): String {
            var currentStage: String = "unknown"
            when(stage) {
                SleepSessionRecord.STAGE_TYPE_UNKNOWN -> currentStage = "unknown"
                SleepSessionRecord.STAGE_TYPE_AWAKE -> currentStage = "awake"
                SleepSessionRecord.STAGE_TYPE_SLEEPING -> currentStage = "sleeping"
                SleepSessionRecord.STAGE_TYPE_OUT_OF_BED -> currentStage = "out_of_bed"
                SleepSessionRecord.STAGE_TYPE_LIGHT -> currentStage = "light"
                SleepSessionRecord.STAGE_TYPE_DEEP -> currentStage = "deep"
                SleepSessionRecord.STAGE_TYPE_REM -> currentStage = "rem"
            }
            return currentStage
        }
    }

    fun getSleep(
        packageName: String,
        startDate: Long,
        endDate: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (Boolean, String, TerraError?) -> Unit
    ): Job {
        return healthConnect.launch {
            var dataOrigin = setOf<DataOrigin>()
            // The flag is true for every package except com.google.android.apps.healthdata. Only
            // then is the read restricted to that package's origin; otherwise an empty origin set
            // is passed on.
            val isGoogleFit: Boolean = packageName != "com.google.android.apps.healthdata"

            if (isGoogleFit) {
                // if data comes from non-GoogleFit apps, filter the data
                dataOrigin = dataOrigin.plus(DataOrigin(packageName))
            }

            val sleeps: ArrayList<SleepData> = ArrayList()
            // Converting to a zoned time and back returns the same instant, so sDate equals
            // startDate in milliseconds. ZoneOffset.ofTotalSeconds throws if timeZone lies outside
            // ±18 hours.
            val sDate: Instant = Instant.ofEpochMilli(startDate)
                .atZone(ZoneOffset.ofTotalSeconds(timeZone)).toInstant()

            // The end is moved later by Daily.ONE_DAY seconds, so the session query reaches past
            // endDate by that amount.
            val eDate: Instant = Instant.ofEpochMilli(endDate)
                .atZone(ZoneOffset.ofTotalSeconds(timeZone)).toInstant()
                .plusSeconds(Daily.ONE_DAY)

            // Sessions arrive page by page, and each one is expanded inside collect before the
            // next, which costs five further queries per session. If any read throws, the
            // coroutine ends before the callback is reached.
            HealthConnect.readRecordsIfPermissionsIncluded(
                healthConnectClient = healthConnectClient,
                dataType = SleepSessionRecord::class,
                timeRange = TimeRangeFilter.between(sDate, eDate),
                dataOrigins = dataOrigin
            ).collect { response ->
                for (session in response.records) {
                    val data = extractSleepData(session)
                    sleeps.add(data)
                }
            }

            // An empty result serializes to "[]" and is still delivered as a success.
            val sData = gson.toJson(sleeps)
            if (toWebhook == true) {
                // A new random ID is made per call, so the posted payload and the callback can be
                // matched up.
                val dataNotificationID = UUID.randomUUID().toString()
                healthConnect.postDataToTerra(sData, "sleep", devId, packageName, dataNotificationID, triggeredByScheduler)
                // On this branch the callback gets the notification ID rather than the data, and
                // it fires once postDataToTerra returns.
                callback(true, dataNotificationID, null)
            } else {
                // Without the webhook, the full JSON string is the callback's second argument.
                callback(true, sData, null)
            }
        }
    }
}
