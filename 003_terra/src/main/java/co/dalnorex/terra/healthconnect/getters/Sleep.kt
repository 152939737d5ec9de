/*
 * Reads one app's sleep sessions from Health Connect and builds a SleepData for each, holding the
 * heart rate, HRV, oxygen saturation, sleep stage and respiratory rate samples inside that session
 * plus heart rate aggregates. getSleep finds the sessions in the requested window, then calls
 * extractSleepData once per session over that session's own start and end, joining each before the
 * next so results arrive in session order. The collected sessions are serialized with Gson and
 * either posted through postDataToTerra under a fresh reference or handed back as JSON. Both
 * methods run as coroutines on the shared pool, parented to this instance's job.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SleepStageRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.BreathSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import co.dalnorex.terra.healthconnect.models.SleepData
import co.dalnorex.terra.healthconnect.models.SleepSampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS

import com.google.gson.Gson

import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * devId and healthConnect are used only when getSleep posts its result; healthConnectClient serves
 * every read.
 */
internal class Sleep(internal val healthConnectClient: HealthConnectClient, internal val devId: String, internal val healthConnect: HealthConnect) : CoroutineScope {
    /**
     * Parent of every coroutine this instance launches, since coroutineContext includes it, so
     * cancelling it cancels any extraction still in progress.
     */
    private val job = Job()

    /**
     * Rebuilt on each access but always pairs this instance's job with the shared pool, so every
     * launch here runs on one of its eight threads.
     */
    override val coroutineContext: CoroutineContext
        get() = job + dispatcher
    /**
     * Serializes the collected SleepData set into the JSON that getSleep returns or posts.
     */
    internal val gson = Gson()
    companion object {
        const val TAG = "HCSleepGetter"
        // One pool for every Sleep, so reading the context starts no new threads.
        private val dispatcher = Executors.newFixedThreadPool(8).asCoroutineDispatcher()

        // Maps a Health Connect sleep stage code to its name
        fun sleepStageConverter(stage: Int): String {
            // Codes outside 0 to 6 fall through to "unknown", the same name as code 0; for
            // example, 7 gives "unknown".
            return when(stage) {
                0 -> "unknown"
                1 -> "awake"
                2 -> "sleeping"
                3 -> "out_of_bed"
                4 -> "light"
                5 -> "deep"
                6 -> "rem"
                else -> "unknown"
            }
        }
    }
    /**
     * The five reads run one after another inside a single launched coroutine, all with the same
     * time range and origin filter. Sets keep insertion order and drop samples that compare equal.
     * completion runs on a pool thread only after every read and the aggregate have finished.
     */
    internal fun extractSleepData(dataOrigin: Set<DataOrigin>, startDate: Instant, endDate: Instant, completion: (SleepData) -> (Unit)) = launch { // extract data from a sleep session
        val hrData: LinkedHashSet<HRSampleS> = linkedSetOf()
        val hrvData: LinkedHashSet<HRVSampleS> = linkedSetOf()
        val spo2Data: LinkedHashSet<Spo2SampleS> = linkedSetOf()
        val sleepData: LinkedHashSet<SleepSampleS> = linkedSetOf()
        val breathData: LinkedHashSet<BreathSampleS> = linkedSetOf()
        val hrRequest = ReadRecordsRequest(
            HeartRateRecord::class,
            timeRangeFilter = TimeRangeFilter.between(
                startDate,
                endDate
            ),
            dataOriginFilter = dataOrigin
        )
        // A heart rate record carries many samples; they are flattened so each sample becomes its
        // own HRSampleS stamped in epoch milliseconds.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, hrRequest).collect {
            for (heartRateReading in it.records)
                for (sample in heartRateReading.samples)
                    hrData.add(
                        HRSampleS(
                            sample.beatsPerMinute,
                            sample.time.toEpochMilli()
                        )
                    )
        }

        val hrvRequest = ReadRecordsRequest(
            HeartRateVariabilityRmssdRecord::class,
            timeRangeFilter = TimeRangeFilter.between(
                startDate,
                endDate
            ),
            dataOriginFilter = dataOrigin
        )
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, hrvRequest).collect {
            for (heartRateReading in it.records)
                hrvData.add(
                    HRVSampleS(
                        heartRateReading.heartRateVariabilityMillis,
                        heartRateReading.time.toEpochMilli()
                    )
                )
        }

        val spo2Request = ReadRecordsRequest(
            OxygenSaturationRecord::class,
            timeRangeFilter = TimeRangeFilter.between(
                startDate,
                endDate
            ),
            dataOriginFilter = dataOrigin
        )
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, spo2Request).collect {
            for (spo2Reading in it.records)
                spo2Data.add(
                    Spo2SampleS(
                        spo2Reading.percentage.value,
                        spo2Reading.time.toEpochMilli()
                    )
                )
        }

        val sleepStageReadReq = ReadRecordsRequest(
            SleepStageRecord::class,
            timeRangeFilter = TimeRangeFilter.between(
                startDate,
                endDate
            ),
            dataOriginFilter = dataOrigin
        )
        // Each stage record is an interval rather than a point, so both its start and end are
        // kept, with the stage code turned into a name.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, sleepStageReadReq).collect {
            for (sleepSession in it.records) {
                val startTime = sleepSession.startTime.toEpochMilli()
                val endTime = sleepSession.endTime.toEpochMilli()
                sleepData.add(SleepSampleS(sleepStageConverter(sleepSession.stage), startTime, endTime))
            }
        }

        val breathRequest = ReadRecordsRequest(
            RespiratoryRateRecord::class,
            timeRangeFilter = TimeRangeFilter.between(
                startDate,
                endDate
            ),
            dataOriginFilter = dataOrigin
        )
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, breathRequest).collect {
            for (breathReading in it.records)
                breathData.add(
                    BreathSampleS(
                        breathReading.rate,
                        breathReading.time.toEpochMilli()
                    )
                )
        }


        // The aggregate can be null, in which case hr_avg, hr_low and hr_high are all null through
        // the safe calls below.
        val hrAggregates = HealthConnect.readAggregateData(healthConnectClient, setOf(HeartRateRecord.BPM_MIN, HeartRateRecord.BPM_MAX, HeartRateRecord.BPM_AVG), TimeRangeFilter.between(startDate, endDate), dataOrigin) // obtain HR agg. values

        // hrv_avg is a plain mean of the collected HRV values; for example, samples of 40 and 60
        // give 100 / 2 = 50. With no samples it is null, so the division is never attempted with a
        // size of zero.
        completion(SleepData(
            startDate = startDate.toEpochMilli(),
            endDate = endDate.toEpochMilli(),
            oxygen_data = spo2Data,
            hr_data = hrData,
            hrv_data = hrvData,
            sleep_data = sleepData,
            hr_avg = hrAggregates?.get(HeartRateRecord.BPM_AVG),
            hr_low = hrAggregates?.get(HeartRateRecord.BPM_MIN),
            hr_high = hrAggregates?.get(HeartRateRecord.BPM_MAX),
            hrv_avg = if (hrvData.isNotEmpty()) hrvData.sumOf { it.hrv } / hrvData.size else null,
            breaths = breathData,
        ))
    }
    /**
     * startDate and endDate are epoch milliseconds. The callback's string is the reference when
     * toWebhook is set and the JSON otherwise; the error slot is always null here.
     */
    fun getSleep(packageName: String, startDate: Long, endDate: Long, triggeredByScheduler : Boolean, toWebhook: Boolean, callback: (Boolean, String, TerraError?) -> (Unit)) = launch {
        // The same origin set is passed on to every per-session read, so the samples also come
        // only from this app.
        val origin = setOf(DataOrigin(packageName)) // Only read data written by the given app
        val sleepRequest = ReadRecordsRequest( // Create our request object
            SleepSessionRecord::class, // Pick the type of data we are going to collect
            timeRangeFilter = TimeRangeFilter.between( // Specify time intervals
                Instant.ofEpochMilli(startDate),
                Instant.ofEpochMilli(endDate)
            ),
            dataOriginFilter = origin
        )

        // Ordered set, so sessions serialize in the order Health Connect returned them.
        val sleepSessions: LinkedHashSet<SleepData> = linkedSetOf()
        // Blocks this pool thread until every session is extracted; each extractSleepData launches
        // on the same pool and join waits for it, so sessions are handled strictly one at a time.
        runBlocking {
            HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, sleepRequest).collect {
                for (sleepSession in it.records) // Access all records collected under "ReadRecordsRequest"
                    // Session bounds become the sample window, so samples outside any session are
                    // never read.
                    extractSleepData(origin, sleepSession.startTime, sleepSession.endTime) { sleepData ->
                        sleepSessions.add(sleepData)
                    }.join()
            }
        }

        // Convert the sleep sessions to a JSON string
        val sleepString = gson.toJson(sleepSessions)
        // With no sessions, Gson writes an empty JSON array, which is still posted or returned
        // with success true.
        if (toWebhook) {
            // The random reference is passed to postDataToTerra and then returned to the caller.
            val ref = UUID.randomUUID().toString()
            healthConnect.postDataToTerra(sleepString, "sleep", devId, packageName, ref, triggeredByScheduler)
            callback(true, ref, null)
        } else
            callback(true, sleepString, null)
    }
}
