/*
 * Reads Samsung Health sleep sessions inside a fixed time window. For each session it fetches
 * heart rate, sleep stage and oxygen saturation records within that session's bounds and gathers
 * them into SleepData objects. All reads run in the block handed to DataExecutorThread, and each
 * read is awaited before the next is issued, so sessions and their sub-queries are processed one
 * after another. The collected list is turned into JSON once at the end. That JSON either goes
 * straight to completion, or is posted through samsungManager while completion receives only a
 * fresh reference string.
 */
package co.dalnorex.terra.samsung.getters

import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.average
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.SleepData
import co.dalnorex.terra.healthconnect.models.SleepSampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.time.Instant
import java.util.UUID

/**
 * Holds the query window and store handles; every getSleepData call reads this same window again.
 */
internal class Sleep(
    private val startTime: Instant,
    private val endTime: Instant,
    private val healthStore: HealthDataStore,
    private val samsungManager: SamsungHealthStoreManager
) {

    /**
     * Built once per Sleep instance and shared by the session read and every per-session read
     * below.
     */
    private val healthDataResolver = HealthDataResolver(healthStore, null)

    /**
     * completion is called from inside the background block, not the caller's thread. It receives
     * the JSON when toWebhook is false and the payload reference otherwise; triggeredByScheduler
     * is only forwarded to postDataToTerra.
     */
    fun getSleepData(toWebhook: Boolean, triggeredByScheduler: Boolean, completion: (String) -> Unit) {
        // Nothing runs until start() at the end, so getSleepData returns before any read finishes.
        SamsungHealthStoreManager.Companion.DataExecutorThread {
            // The range is matched on start_time together with time_offset. Only the session
            // bounds are requested, because per-session detail comes from separate queries.
            val sleepSessionReadRequest = HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.health.sleep")
                .setLocalTimeRange(
                    "start_time",
                    "time_offset",
                    startTime.toEpochMilli(),
                    endTime.toEpochMilli()
                )
                .setProperties(
                    arrayOf(
                        "start_time",
                        "end_time"
                    )
                ).build()

            // When this yields null, the forEach below is skipped and results stays empty, so Gson
            // produces "[]".
            val sleepSessionRead = SamsungHealthStoreManager.readIfPermissionGranted(
                healthDataResolver,
                sleepSessionReadRequest,
                "com.samsung.health.sleep"
            )?.await()

            val results = mutableListOf<SleepData>()

            // use closes the session result after iteration; the nested reads run while it is
            // still open.
            sleepSessionRead?.use { sleepResponse ->
                sleepResponse.forEach { sleepSession ->
                    val sessionStart = sleepSession.getLong("start_time")
                    val sessionEnd = sleepSession.getLong("end_time")

                    // The remaining fields are filled in below; a field whose read returns null
                    // keeps whatever SleepData starts with.
                    val sleepData = SleepData(sessionStart, sessionEnd)
                    // sessionStart and sessionEnd are the session's own bounds, so each of these
                    // queries covers one sleep session only.
                    val hrRequest = HealthDataResolver.ReadRequest.Builder()
                        .setDataType("com.samsung.health.heart_rate")
                        .setLocalTimeRange("start_time",
                            "time_offset",
                            sessionStart, sessionEnd)
                        .setProperties(arrayOf(
                            "heart_rate",
                            "start_time"))
                        .build()

                    val sleepStageRequest = HealthDataResolver.ReadRequest.Builder()
                        .setDataType("com.samsung.health.sleep_stage")
                        .setLocalTimeRange("start_time",
                            "time_offset",
                            sessionStart,
                            sessionEnd)
                        .setProperties(arrayOf(
                            "end_time",
                            "start_time",
                            "stage"
                        ))
                        .build()

                    val oxygenSaturationRequest = HealthDataResolver.ReadRequest.Builder()
                        .setDataType("com.samsung.health.oxygen_saturation")
                        .setLocalTimeRange("start_time",
                            "time_offset",
                            sessionStart,
                            sessionEnd)
                        .setProperties(arrayOf(
                            "start_time",
                            "spo2"
                        ))
                        .build()

                    // The three reads are awaited in series, so each session costs three
                    // sequential round trips, and each read can be null independently.
                    val hrRead = SamsungHealthStoreManager.readIfPermissionGranted(
                        healthDataResolver, hrRequest, "com.samsung.health.heart_rate")?.await()

                    val sleepStageRead = SamsungHealthStoreManager.readIfPermissionGranted(
                        healthDataResolver, sleepStageRequest, "com.samsung.health.sleep_stage")?.await()

                    val oxygenSaturationRead = SamsungHealthStoreManager.readIfPermissionGranted(
                        healthDataResolver, oxygenSaturationRequest, "com.samsung.health.oxygen_saturation")?.await()

                    var hrSamples: List<HRSampleS> = listOf()
                    // Heart rate is read as a float and truncated by toLong, so 72.9 is stored as
                    // 72.
                    hrRead?.use { hrResponse ->
                        hrSamples = hrResponse.map { resp ->
                            HRSampleS(resp.getFloat("heart_rate").toLong(), resp.getLong("start_time"))
                        }.toList()
                    }

                    sleepData.hr = hrSamples
                    sleepData.avgHr = hrSamples.average { it.hr }?.toLong()
                    // maxByOrNull and minByOrNull give null on an empty list; with samples 60, 70
                    // and 81, maxHr is 81 and minHr is 60.
                    sleepData.maxHr = hrSamples.maxByOrNull { it.hr }?.hr
                    sleepData.minHr = hrSamples.minByOrNull { it.hr }?.hr

                    sleepStageRead?.use { sleepStages ->
                        sleepData.sleepSamples = sleepStages.map { data ->
                            // Samsung Health sleep stage codes
                            val stage = when (data.getInt("stage")) {
                                40001        -> "awake"
                                40002        -> "light"
                                40003        -> "deep"
                                40004        -> "rem"
                                else         -> "other"
                            }
                            SleepSampleS(stage,
                                data.getLong("start_time"),
                                data.getLong("end_time")
                            )
                        }.toList()
                    }

                    // SpO2 values are kept as read doubles, without rounding.
                    oxygenSaturationRead?.use { oxygenSaturations ->
                        sleepData.spo2 = oxygenSaturations.map { data ->
                            Spo2SampleS(data.getDouble("spo2"),
                                data.getLong("start_time")
                            )
                        }.toList()
                    }

                    // The session is added even if all three nested reads returned null, leaving
                    // it with only its bounds.
                    results.add(sleepData)
                }
            }

            // Serialization happens once after every session has been processed, so no partial
            // list is delivered.
            val dataString = TerraManager.gson.toJson(results)

            if(toWebhook) {
                // A new random UUID is made per call; in this branch completion never sees the
                // JSON, which leaves only through postDataToTerra.
                val payloadRef = UUID.randomUUID().toString()
                samsungManager.postDataToTerra(dataString, "sleep", payloadRef, triggeredByScheduler)
                // completion is called directly after the postDataToTerra call returns.
                completion(payloadRef)
            }
            else {
                completion(dataString)
            }
        }.start()
    }

    companion object {
        const val TAG = "SleepGetterSHealth"
    }
}
