/*
 * Reads body-related Health Connect records for a date range, one day at a time, and returns them
 * as JSON or posts them onward. Body holds the client, the device id, the HealthConnect helper, a
 * shared Gson and a coroutine scope. Its getBody launches a job on that scope, and the suspend
 * extension getBody does the reading using those fields. For each day the extension builds one
 * read request per record type, collects each result into a fresh set and bundles the sets into a
 * BodyData. After the loop all days are serialized once, then either passed to postDataToTerra
 * under a random reference or handed back through the callback.
 */
package co.dalnorex.terra.healthconnect.getters

import android.os.Build
import androidx.annotation.RequiresApi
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
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter

import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.BodyData
import co.dalnorex.terra.timeZone

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import androidx.health.connect.client.HealthConnectClient
import com.google.gson.Gson
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * Suspends for the whole range and calls callback only after every day has been read. If a read
 * throws, the exception leaves this function and callback is not called; both success paths pass
 * true and a null error.
 */
@RequiresApi(Build.VERSION_CODES.O)
internal suspend fun Body.getBody(
    packageName: String,
    startDate: Long,
    endDate: Long,
    toWebhook: Boolean,
    triggeredByScheduler: Boolean,
    callback: (Boolean, String, TerraError?) -> Unit
) {
    // Limits every request below to records written by packageName.
    val dataOrigin = setOf(DataOrigin(packageName))
    // Truncation is to UTC midnight, before any timeZone shift, so a startDate late in a UTC day
    // still starts the loop at that day's UTC midnight.
    val startTimeSecond =
        Instant.ofEpochMilli(startDate).truncatedTo(ChronoUnit.DAYS).epochSecond
    val endTimeSecond = Instant.ofEpochMilli(endDate).truncatedTo(ChronoUnit.DAYS).epochSecond
    val bodies = mutableSetOf<BodyData>()
    // The range is inclusive. When start and end fall on the same UTC day the loop runs once; when
    // the end day is before the start day it runs zero times, and the result is an empty JSON
    // array.
    for (i in startTimeSecond..endTimeSecond step Daily.ONE_DAY) {
        // The window is moved earlier by timeZone seconds. For example, with timeZone 3600 and i =
        // 1700006400 (a UTC midnight), startOfDay is 1700002800, which is 23:00 UTC on the
        // previous day.
        val startOfDay = Instant.ofEpochSecond(i).minusSeconds(timeZone.toLong())
        // The end bound is one Daily.ONE_DAY step later with the same shift, so the end of one
        // day's window is the start of the next.
        val endOfDay = Instant.ofEpochSecond(i + Daily.ONE_DAY).minusSeconds(timeZone.toLong())
        val day = TimeRangeFilter.between(startOfDay, endOfDay)


        // New sets are created on every iteration, so no record carries over from one day to the
        // next. LinkedHashSet keeps the order in which the collectors insert.
        var hrSeries: LinkedHashSet<HeartRateRecord> = linkedSetOf()
        var hrvSeries: LinkedHashSet<HeartRateVariabilityRmssdRecord> = linkedSetOf()
        var weightSeries: LinkedHashSet<WeightRecord> = linkedSetOf()
        var heightSeries: LinkedHashSet<HeightRecord> = linkedSetOf()
        var bodyFatSeries: LinkedHashSet<BodyFatRecord> = linkedSetOf()
        var bpSeries: LinkedHashSet<BloodPressureRecord> = linkedSetOf()
        var bloodGlucoseSeries: LinkedHashSet<BloodGlucoseRecord> = linkedSetOf()
        var oxygenSatSeries: LinkedHashSet<OxygenSaturationRecord> = linkedSetOf()
        var leanBodyMassSeries: LinkedHashSet<LeanBodyMassRecord> = linkedSetOf()
        var bodyTempSeries: LinkedHashSet<BodyTemperatureRecord> = linkedSetOf()


        var boneMassSeries: LinkedHashSet<BoneMassRecord> = linkedSetOf()
        var bmrSeries: LinkedHashSet<BasalMetabolicRateRecord> = linkedSetOf()


        val hrReadRecordsRequest =
            ReadRecordsRequest(HeartRateRecord::class, day, dataOrigin)
        val weightReadRecordsRequest =
            ReadRecordsRequest(WeightRecord::class, day, dataOrigin)
        val heightReadRecordsRequest =
            ReadRecordsRequest(HeightRecord::class, day, dataOrigin)
        val fatBodyReadRecordsRequest =
            ReadRecordsRequest(BodyFatRecord::class, day, dataOrigin)
        val bmrReadRecordsRequest =
            ReadRecordsRequest(BasalMetabolicRateRecord::class, day, dataOrigin)
        val bloodPresReadRecordRequest =
            ReadRecordsRequest(BloodPressureRecord::class, day, dataOrigin)
        val bloodGlucReadRecordsRequest =
            ReadRecordsRequest(BloodGlucoseRecord::class, day, dataOrigin)
        val oxySatReadRecordsRequest =
            ReadRecordsRequest(OxygenSaturationRecord::class, day, dataOrigin)
        val leanBodyRecordsRequest =
            ReadRecordsRequest(LeanBodyMassRecord::class, day, dataOrigin)
        val bodyTempRecordRequest =
            ReadRecordsRequest(BodyTemperatureRecord::class, day, dataOrigin)


        val hrvReadRecordsRequest =
            ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, day, dataOrigin)
        val boneMassReadRecordsRequest =
            ReadRecordsRequest(BoneMassRecord::class, day, dataOrigin)



        // Load HR for given day into a series
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, hrReadRecordsRequest)
            .collect(
                HeartRateCollector(hrSeries)
            )

        // Each collect suspends until its read completes, so the reads run one after another, in
        // this order, on the calling coroutine.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, weightReadRecordsRequest)
            .collect(
                WeightCollector(weightSeries)
            )
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, heightReadRecordsRequest)
            .collect(
                HeightCollector(heightSeries)
            )
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, hrvReadRecordsRequest)
            .collect(
                HrvCollector(hrvSeries)
            )
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, fatBodyReadRecordsRequest)
            .collect(
                BodyFatCollector(bodyFatSeries)
            )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, bloodGlucReadRecordsRequest)
            .collect(
                BloodGlucoseCollector(bloodGlucoseSeries)
            )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, bloodPresReadRecordRequest)
            .collect(
                BloodPressureCollector(bpSeries)
            )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, oxySatReadRecordsRequest)
            .collect(
                OxygenSaturationCollector(oxygenSatSeries)
            )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, leanBodyRecordsRequest)
            .collect(
                LeanBodyMassCollector(
                    leanBodyMassSeries
                )
            )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, boneMassReadRecordsRequest)
            .collect(
                BoneMassCollector(
                    boneMassSeries
                )
            )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, bodyTempRecordRequest)
            .collect(
                BodyTemperatureCollector(
                    bodyTempSeries
                )
            )

        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, bmrReadRecordsRequest)
            .collect(
                BasalMetabolicRateCollector(bmrSeries)
            )


        // The millisecond bounds equal startOfDay and endOfDay times 1000. The arguments are
        // positional, so their order must match BodyData's constructor. A day with no records
        // still adds an entry with empty sets.
        bodies.add(
            BodyData(
                (i - timeZone) * 1000,
                (i - timeZone + Daily.ONE_DAY) * 1000,
                heightSeries,
                weightSeries,
                bodyFatSeries ,
                hrvSeries,
                hrSeries,
                bmrSeries,
                oxygenSatSeries,
                bloodGlucoseSeries,
                bpSeries,
                bodyTempSeries,
                boneMassSeries,
                leanBodyMassSeries
            )
        )
    }

    // Uses the Gson instance held by Body and serializes all collected days in a single call.
    val dataString = gson.toJson(bodies)
    if (toWebhook) {
        // The same random reference given to postDataToTerra is returned through the callback in
        // place of the data.
        val payloadRef = UUID.randomUUID().toString()

        healthConnect.postDataToTerra(dataString, "body", devId, packageName, payloadRef, triggeredByScheduler)
        callback(true, payloadRef, null)
    } else {
        // Without the webhook, the callback receives the JSON itself as its string.
        callback(true, dataString, null)
    }
}

/**
 * Holds the client, device id and helper that the getBody extension reads. It is its own coroutine
 * scope, so all work launched here is tied to one Job.
 */
internal class Body(
    internal val healthConnectClient: HealthConnectClient,
    internal val devId: String,
    internal val healthConnect: HealthConnect
): CoroutineScope {


    /**
     * Parent of every coroutine launched from this scope; cancelling it cancels all of them.
     */
    private val job = Job()

    // One shared pool per instance, so launching does not create new threads each time
    private val dispatcher = Executors.newFixedThreadPool(4).asCoroutineDispatcher()

    /**
     * Combines the job with the pool, so each launch becomes a child of job and runs on one of the
     * four pool threads.
     */
    override val coroutineContext: CoroutineContext
        get() = job + dispatcher

    /**
     * Shared by all calls of the extension for JSON encoding.
     */
    internal val gson = Gson()

    /**
     * Returns the launched Job at once; the result arrives later through callback.
     */
    fun getBody(
        packageName: String,
        startDate: Long,
        endDate: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (success: Boolean, summary: String?, error: TerraError?) -> Unit
    ): Job {
       // getBodyRoutine builds the block that launch runs. It takes toWebhook before
       // triggeredByScheduler, the opposite of this method's parameter order, so keep the two
       // flags matched by name when editing.
       return launch(block = getBodyRoutine(packageName, startDate, endDate, this, toWebhook, triggeredByScheduler, callback))
    }


}
