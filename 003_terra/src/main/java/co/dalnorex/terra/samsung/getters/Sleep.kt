/*
 * Reads sleep sessions from the Samsung Health data store for a time window, then reads heart
 * rate, sleep stage and oxygen saturation records limited to each session's own span. All reads
 * run one after another on a thread started by DataExecutorThread, and each read is awaited before
 * the next, so the caller's thread is not held. The caller gets a result only through the
 * completion callback. It receives either the JSON list of sessions, or a fresh UUID after that
 * JSON has been passed to the manager's postDataToTerra. A read for which readIfPermissionGranted
 * returns null contributes no data rather than failing.
 */
package co.dalnorex.terra.samsung.getters

import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.average
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.SleepData
import co.dalnorex.terra.healthconnect.models.SleepSampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.samsung.SamsungHealthStoreManager.Companion.DataExecutorThread
import co.dalnorex.terra.samsung.SamsungHealthStoreManager.Companion.readIfPermissionGranted
import com.samsung.android.sdk.healthdata.HealthConstants
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.time.Instant
import java.util.UUID

/**
 * The startTime and endTime values bound only the session query, and each session's own times
 * bound its detail reads. The healthStore backs the resolver, and samsungManager is used only when
 * posting.
 */
class Sleep(private val startTime: Instant, private val endTime: Instant, private val healthStore: HealthDataStore, private val samsungManager: SamsungHealthStoreManager) {

    companion object {
        const val TAG = "SleepGetterSHealth"
    }
    /**
     * Built once per instance and shared by all four read requests.
     */
    private val healthDataResolver = HealthDataResolver(healthStore, null)

    /**
     * The toWebhook flag picks what completion receives. The triggeredByScheduler flag is only
     * forwarded to postDataToTerra.
     */
    fun getSleepData(toWebhook: Boolean, triggeredByScheduler: Boolean, completion: (String) -> Unit) {
        DataExecutorThread {

            // Sessions are selected by START_TIME in local time using the stored offset. A session
            // that starts before startTime is excluded even if it ends inside the window. Only
            // start and end are fetched, since the detail reads need just those.
            val sleepSessionReadRequest = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.sleep")
                    .setLocalTimeRange(HealthConstants.Sleep.START_TIME, HealthConstants.Sleep.TIME_OFFSET, startTime.toEpochMilli(), endTime.toEpochMilli())
                    .setProperties(arrayOf(HealthConstants.Sleep.START_TIME, HealthConstants.Sleep.END_TIME)).build()

            // If this yields null, the loop below never runs, results stays empty, and the
            // serialized output is an empty JSON array.
            val sleepSessionRead = readIfPermissionGranted(
                healthDataResolver,
                sleepSessionReadRequest,
                "com.samsung.health.sleep"
            )?.await()

            val results = mutableListOf<SleepData>()

            // The use call closes the result once every session has been processed.
            sleepSessionRead?.use { sleepResponse ->
                sleepResponse.forEach { sleepSession ->
                    val sessionStart = sleepSession.getLong(HealthConstants.Sleep.START_TIME)
                    val sessionEnd = sleepSession.getLong(HealthConstants.Sleep.END_TIME)

                    val sleepData = SleepData(sessionStart, sessionEnd)
                    // This and the next two requests use the session's start and end, so each
                    // SleepData carries only the samples inside its own session.
                    val heartRateRequest = HealthDataResolver.ReadRequest.Builder()
                        .setDataType(HealthConstants.HeartRate.HEALTH_DATA_TYPE)
                        .setLocalTimeRange(
                            HealthConstants.HeartRate.START_TIME,
                            HealthConstants.HeartRate.TIME_OFFSET,
                            sessionStart,
                            sessionEnd
                        ).setProperties(
                            arrayOf(
                                HealthConstants.HeartRate.HEART_RATE,
                                HealthConstants.HeartRate.START_TIME
                            )
                        ).build()

                    val sleepStageRequest = HealthDataResolver.ReadRequest.Builder()
                        .setDataType(HealthConstants.SleepStage.HEALTH_DATA_TYPE)
                        .setLocalTimeRange(
                            HealthConstants.SleepStage.START_TIME,
                            HealthConstants.SleepStage.TIME_OFFSET,
                            sessionStart,
                            sessionEnd
                        ).setProperties(
                            arrayOf(
                                HealthConstants.SleepStage.END_TIME,
                                HealthConstants.SleepStage.START_TIME,
                                HealthConstants.SleepStage.STAGE
                            )
                        ).build()

                    val oxygenSaturationRequest = HealthDataResolver.ReadRequest.Builder()
                        .setDataType(HealthConstants.OxygenSaturation.HEALTH_DATA_TYPE)
                        .setLocalTimeRange(
                            HealthConstants.OxygenSaturation.START_TIME,
                            HealthConstants.OxygenSaturation.TIME_OFFSET,
                            sessionStart,
                            sessionEnd
                        ).setProperties(
                            arrayOf(
                                HealthConstants.OxygenSaturation.START_TIME,
                                HealthConstants.OxygenSaturation.SPO2
                            )
                        ).build()

                    // The three reads are awaited one at a time, so a session's detail data takes
                    // the sum of their latencies.
                    val hrRead = readIfPermissionGranted(
                        healthDataResolver,
                        heartRateRequest,
                        HealthConstants.HeartRate.HEALTH_DATA_TYPE
                    )?.await()

                    val sleepStageRead = readIfPermissionGranted(
                        healthDataResolver,
                        sleepStageRequest,
                        HealthConstants.SleepStage.HEALTH_DATA_TYPE
                    )?.await()

                    val oxygenSaturationRead = readIfPermissionGranted(
                        healthDataResolver,
                        oxygenSaturationRequest,
                        HealthConstants.OxygenSaturation.HEALTH_DATA_TYPE
                    )?.await()

                    // The float heart rate is truncated by toLong, so 62.8 becomes 62. A missing
                    // read gives an empty set.
                    val hrSamples: Set<HRSampleS> = hrRead?.use { hrResponse ->
                        hrResponse.map { resp ->
                            HRSampleS(
                                resp.getFloat(HealthConstants.HeartRate.HEART_RATE)
                                    .toLong(), resp.getLong(HealthConstants.HeartRate.START_TIME)
                            )
                        }.toSet()
                    }
                        ?: emptySet()
                    sleepData.hr = hrSamples
                    // The average call may return null, for example with no samples, and then
                    // avgHr stays null.
                    sleepData.avgHr = hrSamples.average { it.hr.toDouble() }?.toLong()
                    // The max and min are assigned only when there is at least one sample.
                    // Otherwise maxHr and minHr keep whatever SleepData starts with.
                    hrSamples.maxByOrNull { it.hr }?.let { sleepData.maxHr = it.hr }
                    hrSamples.minByOrNull { it.hr }?.let { sleepData.minHr = it.hr }

                    // Read Sleep Stages
                    sleepStageRead?.use { sleepStages ->
                        sleepData.sleepSamples =
                            sleepStages.map { data ->
                                val stage = data.getInt(HealthConstants.SleepStage.STAGE)
                                // The four known stage codes map to lowercase names. Any other
                                // code is kept as "other" rather than dropped.
                                val stageName = when (stage) {
                                    HealthConstants.SleepStage.STAGE_AWAKE -> "awake"
                                    HealthConstants.SleepStage.STAGE_DEEP -> "deep"
                                    HealthConstants.SleepStage.STAGE_LIGHT -> "light"
                                    HealthConstants.SleepStage.STAGE_REM -> "rem"
                                    else -> "other"
                                }
                                SleepSampleS(
                                    stageName,
                                    data.getLong(HealthConstants.SleepStage.START_TIME),
                                    data.getLong(HealthConstants.SleepStage.END_TIME)
                                )
                            }.toSet()
                    }

                    // The spo2 field is set only when the read returned something. Otherwise it is
                    // left as constructed.
                    oxygenSaturationRead?.use { oxygenSaturations ->
                        sleepData.spo2 = oxygenSaturations.map { data ->
                            Spo2SampleS(
                                data.getDouble(HealthConstants.OxygenSaturation.SPO2),
                                data.getLong(HealthConstants.OxygenSaturation.START_TIME)
                            )
                        }.toSet()
                    }
                    // One entry per session, in the order the session read returned them.
                    results.add(sleepData)
                }
            }
            // Serialized with the shared gson instance from TerraManager.
            val dataString = TerraManager.gson.toJson(results)
            if (toWebhook) {
                // A new random reference is made for each call. It is sent along with the payload
                // and then given to the caller in place of the data.
                val payloadRef = UUID.randomUUID().toString()
                // This is called before completion, so completion runs only after postDataToTerra
                // returns.
                samsungManager.postDataToTerra(dataString, "sleep", payloadRef, triggeredByScheduler)
                completion(payloadRef)
            } else {
                // Without the webhook, the caller gets the full JSON directly, and nothing is
                // posted.
                completion(dataString)
            }
        }.start()
    }
}
