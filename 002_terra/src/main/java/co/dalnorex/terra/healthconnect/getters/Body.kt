/*
 * Gathers a time window of body measurements from Health Connect and hands them back as one JSON
 * report, which it can also send on. getBody starts a coroutine in the healthConnect scope that
 * calls checkPermsRequest, then reads thirteen record types one after another. Each read goes
 * through a flow into a collector that fills a fresh local list, and all lists are wrapped in a
 * BodyOuterData. The caller learns the outcome only through the callback, and the returned Job
 * covers the reads and callbacks but not the background send on the webhook path.
 */
package co.dalnorex.terra.healthconnect.getters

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
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.getTimeZone
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.BMRSampleS
import co.dalnorex.terra.healthconnect.models.BloodGlucoseSampleS
import co.dalnorex.terra.healthconnect.models.BloodPressureSampleS
import co.dalnorex.terra.healthconnect.models.BodyAvgSummary
import co.dalnorex.terra.healthconnect.models.BodyData
import co.dalnorex.terra.healthconnect.models.BodyFatSampleS
import co.dalnorex.terra.healthconnect.models.BodyMetadata
import co.dalnorex.terra.healthconnect.models.BodyOuterData
import co.dalnorex.terra.healthconnect.models.BodyTemperatureS
import co.dalnorex.terra.healthconnect.models.BoneMassSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import co.dalnorex.terra.healthconnect.models.HeightSampleS
import co.dalnorex.terra.healthconnect.models.LeanBodySampleS
import co.dalnorex.terra.healthconnect.models.SourceData
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import co.dalnorex.terra.healthconnect.models.VO2SampleS
import co.dalnorex.terra.healthconnect.models.WeightSampleS
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import java.time.Instant

/**
 * Holds the client used for every read and the devId passed to sendData. healthConnect serves both
 * as the coroutine scope for getBody and as an argument to the permission check and the send.
 */
internal class Body (
        internal val healthConnectClient: HealthConnectClient,
        internal val devId: String,
        internal val healthConnect: HealthConnect
        ) {
    /**
     * One Gson instance per Body, reused by every getBody call; on the webhook path the same
     * report is serialized twice, once for the send and once for the callback.
     */
    internal val gson = Gson()
    internal val timezone = getTimeZone()

    /**
     * startDate and endDate are epoch milliseconds. The callback receives either success with the
     * report JSON, or failure with an empty string and a TerraError carrying code 102.
     */
    fun getBody(
        packageName: String,
        startDate: Long,
        endDate: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (success: Boolean, dataJSON: String, error: TerraError?) -> Unit
    ): Job {
        // Returns the Job at once; all work and every callback run later inside this coroutine.
        return healthConnect.launch {
            // The lists are created per call, so repeated or concurrent calls never share samples;
            // each is filled by its collector and then placed in the report.
            val vo2MaxSeries = mutableListOf<VO2SampleS>()
            val hrSeries = mutableListOf<HRSampleS>()
            val weightSeries = mutableListOf<WeightSampleS>()
            val heightSeries = mutableListOf<HeightSampleS>()
            val hrvSeries = mutableListOf<HRVSampleS>()
            val bodyFatSeries = mutableListOf<BodyFatSampleS>()
            val bloodGlucoseSeries = mutableListOf<BloodGlucoseSampleS>()
            val bloodPressureSeries = mutableListOf<BloodPressureSampleS>()
            val oxygenSatSeries = mutableListOf<Spo2SampleS>()
            val leanBodySeries = mutableListOf<LeanBodySampleS>()
            val boneMassSeries = mutableListOf<BoneMassSampleS>()
            val bodyTempSeries = mutableListOf<BodyTemperatureS>()
            val bmrSeries = mutableListOf<BMRSampleS>()

            try {
                // Runs before any read; if it throws, no record is read and the outer catch
                // reports the exception as a failure.
                checkPermsRequest(packageName, healthConnect, healthConnectClient)

                // Both bounds come straight from the caller without adjustment; for example, an
                // endDate equal to startDate plus 86400000 asks for one day of records.
                val requestTimeRangeFilter = TimeRangeFilter.between(
                    Instant.ofEpochMilli(startDate),
                    Instant.ofEpochMilli(endDate)
                )
                // Reads run one after another in this order. A failure in one read skips the
                // remaining reads, is printed and goes on to the outer catch, which reports it.
                try {
                    // Each record type is read once and gathered into its series by the matching collector
                    flow { emit(healthConnectClient.readRecords(ReadRecordsRequest(Vo2MaxRecord::class, requestTimeRangeFilter))) }
                        .collect(Vo2MaxCollector(vo2MaxSeries))
                    // Because flow is cold, collect performs the read in this coroutine and
                    // returns only after the collector has appended every record.
                    flow { emit(healthConnectClient.readRecords(ReadRecordsRequest(HeartRateRecord::class, requestTimeRangeFilter))) }
                        .collect(HeartRateCollector(hrSeries))
                    flow { emit(healthConnectClient.readRecords(ReadRecordsRequest(WeightRecord::class, requestTimeRangeFilter))) }
                        .collect(WeightCollector(weightSeries))
                    flow { emit(healthConnectClient.readRecords(ReadRecordsRequest(HeightRecord::class, requestTimeRangeFilter))) }
                        .collect(HeightCollector(heightSeries))
                    flow { emit(healthConnectClient.readRecords(ReadRecordsRequest(HeartRateVariabilityRmssdRecord::class, requestTimeRangeFilter))) }
                        .collect(HrvCollector(hrvSeries))
                    flow { emit(healthConnectClient.readRecords(ReadRecordsRequest(BodyFatRecord::class, requestTimeRangeFilter))) }
                        .collect(BodyFatCollector(bodyFatSeries))
                    flow { emit(healthConnectClient.readRecords(ReadRecordsRequest(BloodGlucoseRecord::class, requestTimeRangeFilter))) }
                        .collect(BloodGlucoseCollector(bloodGlucoseSeries))
                    flow { emit(healthConnectClient.readRecords(ReadRecordsRequest(BloodPressureRecord::class, requestTimeRangeFilter))) }
                        .collect(BloodPressureCollector(bloodPressureSeries))
                    flow { emit(healthConnectClient.readRecords(ReadRecordsRequest(OxygenSaturationRecord::class, requestTimeRangeFilter))) }
                        .collect(Spo2Collector(oxygenSatSeries))
                    flow { emit(healthConnectClient.readRecords(ReadRecordsRequest(LeanBodyMassRecord::class, requestTimeRangeFilter))) }
                        .collect(LeanBodyMassCollector(leanBodySeries))
                    flow { emit(healthConnectClient.readRecords(ReadRecordsRequest(BoneMassRecord::class, requestTimeRangeFilter))) }
                        .collect(BoneMassCollector(boneMassSeries))
                    flow { emit(healthConnectClient.readRecords(ReadRecordsRequest(BodyTemperatureRecord::class, requestTimeRangeFilter))) }
                        .collect(BodyTemperatureCollector(bodyTempSeries))
                    // Last read; once it returns, all thirteen lists are complete and the report
                    // can be built.
                    flow { emit(healthConnectClient.readRecords(ReadRecordsRequest(BasalMetabolicRateRecord::class, requestTimeRangeFilter))) }
                        .collect(BmrCollector(bmrSeries))
                } catch (e: Exception) {
                    println("Exception: $e")
                    throw e
                }

                // The series are passed in BodyData's constructor order, which differs from the
                // read order above, so a new series must be placed by parameter, not by its
                // position among the reads.
                val res = BodyOuterData(
                    "success",
                    BodyData(
                            BodyAvgSummary(),
                            BodyMetadata(
                                1,
                                SourceData(),
                                startDate.toDate(),
                                endDate.toDate()
                            ),
                            hrSeries,
                            oxygenSatSeries,
                            bodyFatSeries,
                            weightSeries,
                            heightSeries,
                            leanBodySeries,
                            boneMassSeries,
                            bodyTempSeries,
                            bmrSeries,
                            vo2MaxSeries,
                            bloodPressureSeries,
                            hrvSeries,
                            bloodGlucoseSeries
                        )
                )

                // Without webhook delivery the report is returned even when every series is empty,
                // and no send happens.
                if(!toWebhook){
                    callback(
                        true,
                        gson.toJson(res),
                        null
                    )
                    // Leaves the coroutine so the success callback below is not called a second
                    // time.
                    return@launch
                }

                // With webhook delivery, a send is started only if at least one of the thirteen
                // series holds a sample; an all-empty window skips the send but still gets the
                // success callback below.
                if(hrSeries.isNotEmpty()
                    || oxygenSatSeries.isNotEmpty()
                    || bodyFatSeries.isNotEmpty()
                    || weightSeries.isNotEmpty()
                    || heightSeries.isNotEmpty()
                    || leanBodySeries.isNotEmpty()
                    || boneMassSeries.isNotEmpty()
                    || bodyTempSeries.isNotEmpty()
                    || bmrSeries.isNotEmpty()
                    || vo2MaxSeries.isNotEmpty()
                    || bloodPressureSeries.isNotEmpty()
                    || hrvSeries.isNotEmpty()
                    || bloodGlucoseSeries.isNotEmpty()) {

                    try{
                        // The send runs in a new scope on the IO dispatcher and is not awaited.
                        // The success callback below can run before it finishes, and cancelling
                        // the Job returned by getBody does not stop it.
                        CoroutineScope(Dispatchers.IO).launch {
                            sendData(devId, gson.toJson(res), "BODY", "BODY", packageName, healthConnect)
                        }
                    } catch (e: Exception) {
                        callback(
                            false,
                            "",
                            TerraError(
                                102,
                                "error sending data",
                                e
                            )
                        )

                        // Only a scheduler-triggered run stops after this failure report;
                        // otherwise control falls through to the success callback below, so the
                        // caller receives both.
                        if(triggeredByScheduler){
                            return@launch
                        }


                    }

                }

                // Reached on the webhook path whether or not a send was started, with the same
                // JSON the send uses.
                callback(
                    true,
                    gson.toJson(res),
                    null
                )

            } catch (e: Exception) {
                // Reports any failure from the permission check, a read or building the report; a
                // null exception message becomes the text "null" through toString.
                callback(
                    false,
                    "",
                    TerraError(
                        102,
                        e.message.toString(),
                        e
                    )

                )
            }
        }
    }
}
