/*
 * Reads body measurements from the Samsung Health data store one local day at a time and hands
 * them back as JSON. getBody turns the requested window into whole local days. For each day it
 * issues six read requests (heart rate, weight, oxygen saturation, blood pressure, blood glucose
 * and body temperature), waits on each one and copies the rows into one BodyData for that day.
 * Once every day has been read, the results are serialized with the shared Gson instance. The JSON
 * is then either posted through the manager under a fresh id or passed straight to the completion
 * callback, from inside a DataExecutorThread block.
 */
package co.dalnorex.terra.samsung.getters

import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.healthconnect.models.BMRSampleS
import co.dalnorex.terra.healthconnect.models.BloodGlucoseSampleS
import co.dalnorex.terra.healthconnect.models.BloodPressureSampleS
import co.dalnorex.terra.healthconnect.models.BodyData
import co.dalnorex.terra.healthconnect.models.BodyFatSampleS
import co.dalnorex.terra.healthconnect.models.BodyTemperatureS
import co.dalnorex.terra.healthconnect.models.BoneMassSampleS
import co.dalnorex.terra.healthconnect.models.HRSampleS
import co.dalnorex.terra.healthconnect.models.HeightSampleS
import co.dalnorex.terra.healthconnect.models.LeanBodySampleS
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import co.dalnorex.terra.healthconnect.models.WeightSampleS
import co.dalnorex.terra.samsung.ONE_DAY
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.timeZone
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadRequest
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthResultHolder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Holds the requested window and the store handles for a body fetch; each call to getBody reads
 * the same window again from scratch.
 */
class Body(
    private val startTime: Instant,
    private val endTime: Instant,
    private val healthStore: HealthDataStore,
    private val samsungManager: SamsungHealthStoreManager
) {
    /**
     * One resolver over healthStore serves every read request of every day; its handler argument
     * is null here.
     */
    private val healthDataResolver = HealthDataResolver(healthStore, null)

    /**
     * Returns as soon as the worker is started; the result arrives only through completion, which
     * receives a data id when toWebhook is true and the JSON text otherwise. triggeredByScheduler
     * is only passed on to postDataToTerra.
     */
    fun getBody(toWebhook: Boolean, triggeredByScheduler: Boolean, completion: (String) -> Unit){

        // Both ends are moved by timeZone and cut to midnight, giving the UTC midnight of their local
        // date, so the loop walks whole local days; an end of 15:00 still covers its own day because
        // the range below is inclusive.
        val startTime = startTime.plusSeconds(timeZone.toLong()).truncatedTo(ChronoUnit.DAYS).epochSecond
        // These locals shadow the constructor Instants and hold epoch seconds, which is why the
        // loop below can step by adding ONE_DAY to them.
        val endTime = endTime.plusSeconds(timeZone.toLong()).truncatedTo(ChronoUnit.DAYS).epochSecond

        val thread = SamsungHealthStoreManager.Companion.DataExecutorThread {

            // mutableSetOf keeps insertion order, so the serialized array lists days from earliest
            // to latest.
            val bodies = mutableSetOf<BodyData>()

            // Because the range is inclusive, the loop runs once when start and end fall on the
            // same local day. When end lies before start it runs zero times, and an empty array is
            // produced.
            for (i in startTime..endTime step ONE_DAY){

                // Create time range for getting data for a certain date.
                val requestStartTime = Instant.ofEpochSecond(i).minusSeconds(timeZone.toLong())
                // Subtracting timeZone undoes the earlier shift, so the window runs from local
                // midnight to the next local midnight as real instants. With timeZone 3600, an end
                // of 23:30 UTC becomes 00:30 of the next local day and is cut to that midnight.
                // Here it turns into 23:00 UTC, the start of that local day.
                val requestEndTime = Instant.ofEpochSecond(i+ONE_DAY).minusSeconds(timeZone.toLong())

                // One BodyData per day, stamped with the day window in epoch milliseconds; any
                // field not set below keeps whatever BodyData starts with.
                val body = BodyData(requestStartTime.toEpochMilli(), requestEndTime.toEpochMilli())

                // setLocalTimeRange is given the start_time and time_offset property names
                // together with the day window in milliseconds, so records are chosen by their
                // local start time.
                val hrRequest =
                    ReadRequest.Builder().setDataType("com.samsung.health.heart_rate").setProperties(
                        arrayOf(
                            "heart_rate",
                            "start_time"
                        )
                    ).setLocalTimeRange("start_time", "time_offset",requestStartTime.toEpochMilli(), requestEndTime.toEpochMilli()).build()

                val weightRequest =
                    ReadRequest.Builder().setDataType("com.samsung.health.weight").setProperties(
                        arrayOf(
                            "weight",
                            "body_fat",
                            "start_time",
                            "skeletal_muscle",
                            "skeletal_muscle_mass",
                            "basal_metabolic_rate",
                            "body_fat_mass",
                            "fat_free",
                            "fat_free_mass",
                            "body_fat_mass",
                            "muscle_mass",
                            "height",
                            "total_body_water"
                        )
                    ).setLocalTimeRange("start_time","time_offset", requestStartTime.toEpochMilli(), requestEndTime.toEpochMilli()).build()

                val bloodPressureRequest =
                    ReadRequest.Builder().setDataType("com.samsung.health.blood_pressure").setLocalTimeRange("start_time","time_offset", requestStartTime.toEpochMilli(), requestEndTime.toEpochMilli()).setProperties(
                        arrayOf(
                            "start_time",
                            "diastolic",
                            "systolic"
                        )
                    ).build()

                val bloodGlucoseRequest =
                    ReadRequest.Builder().setDataType("com.samsung.health.blood_glucose").setLocalTimeRange("start_time","time_offset", requestStartTime.toEpochMilli(), requestEndTime.toEpochMilli()).setProperties(
                        arrayOf(
                            "start_time",
                            "glucose",
                        )
                    ).build()

                val bodyTemperatureRequest =
                    ReadRequest.Builder().setDataType("com.samsung.health.body_temperature").setLocalTimeRange("start_time","time_offset", requestStartTime.toEpochMilli(), requestEndTime.toEpochMilli()).setProperties(
                        arrayOf(
                            "start_time",
                            "temperature"
                        )
                    ).build()

                val oxygenSaturationRequest =
                    ReadRequest.Builder().setDataType("com.samsung.health.oxygen_saturation").setLocalTimeRange("start_time","time_offset", requestStartTime.toEpochMilli(), requestEndTime.toEpochMilli()).setProperties(
                        arrayOf(
                            "start_time",
                            "spo2"
                        )
                    ).build()

                // readIfPermissionGranted may yield null. The safe call then leaves the result
                // null, and the matching block below is skipped. await blocks this worker until
                // the read finishes, so the six reads run one after another.
                val hrPendingResult: HealthResultHolder<HealthDataResolver.ReadResult>? = SamsungHealthStoreManager.readIfPermissionGranted(healthDataResolver, hrRequest, "com.samsung.health.heart_rate")
                // The heart rate is later read as a Float and cut to a Long, so 72.9 is stored as
                // 72.
                val hrResult: HealthDataResolver.ReadResult? = hrPendingResult?.await()

                val weightPendingResult: HealthResultHolder<HealthDataResolver.ReadResult>? = SamsungHealthStoreManager.readIfPermissionGranted(healthDataResolver, weightRequest, "com.samsung.health.weight")
                val weightResult: HealthDataResolver.ReadResult? = weightPendingResult?.await()

                val oxygenSatPendingResult: HealthResultHolder<HealthDataResolver.ReadResult>? = SamsungHealthStoreManager.readIfPermissionGranted(healthDataResolver, oxygenSaturationRequest, "com.samsung.health.oxygen_saturation")
                val oxygenSatResult: HealthDataResolver.ReadResult? = oxygenSatPendingResult?.await()

                val bloodPressurePendingResult: HealthResultHolder<HealthDataResolver.ReadResult>? = SamsungHealthStoreManager.readIfPermissionGranted(healthDataResolver, bloodPressureRequest, "com.samsung.health.blood_pressure")
                val bloodPressureResult: HealthDataResolver.ReadResult? = bloodPressurePendingResult?.await()

                val bloodGlucosePendingResult: HealthResultHolder<HealthDataResolver.ReadResult>? = SamsungHealthStoreManager.readIfPermissionGranted(healthDataResolver, bloodGlucoseRequest, "com.samsung.health.blood_glucose")
                val bloodGlucoseResult: HealthDataResolver.ReadResult? = bloodGlucosePendingResult?.await()

                val bodyTemperaturePendingResult: HealthResultHolder<HealthDataResolver.ReadResult>? = SamsungHealthStoreManager.readIfPermissionGranted(healthDataResolver, bodyTemperatureRequest, "com.samsung.health.body_temperature")
                val bodyTemperatureResult: HealthDataResolver.ReadResult? = bodyTemperaturePendingResult?.await()

                // Handle each read
                hrResult?.use { hrResponse ->
                    body.hr = hrResponse.map { data: HealthData ->
                        HRSampleS(data.getFloat("heart_rate").toLong(), data.getLong("start_time"))
                    }.toList()
                }

                // Six lists come from the same weight records, so one record adds one entry to each
                // of them.
                weightResult?.use { weightResponse ->
                    body.weightInKg = weightResponse.map { data ->
                        WeightSampleS(data.getLong("start_time"), data.getFloat("weight").toDouble())
                    }.toList()

                    // Each of these lists is built by another pass over weightResponse inside the
                    // same use block, before the result is closed.
                    body.heightInM = weightResponse.map { data ->
                        HeightSampleS(data.getLong("start_time"),  data.getFloat("height").toDouble())
                    }.toList()

                    body.bodyFat = weightResponse.map { data ->
                        BodyFatSampleS(data.getLong("start_time"), data.getFloat("body_fat").toDouble())
                    }.toList()

                    body.boneMass = weightResponse.map { data ->
                        BoneMassSampleS(data.getLong("start_time"),  data.getFloat("skeletal_muscle_mass").toDouble())
                    }.toList()

                    body.leanBodyMass = weightResponse.map { data ->
                        LeanBodySampleS(data.getLong("start_time"),  data.getFloat("muscle_mass").toDouble())
                    }.toList()

                    // basal_metabolic_rate is read with getInt, so it arrives as a whole number
                    // before being widened to Double.
                    body.bmr = weightResponse.map { data ->
                        BMRSampleS(data.getLong("start_time"), data.getInt("basal_metabolic_rate").toDouble())
                    }.toList()
                }
                // Like HRSampleS, Spo2SampleS takes the value first and the time second, unlike
                // the other samples here.
                oxygenSatResult?.use { oxygenSatResultsresponse ->
                    body.spo2 = oxygenSatResultsresponse.map { data ->
                        Spo2SampleS(data.getFloat("spo2").toDouble(), data.getLong("start_time"))
                    }.toList()
                }
                // Systolic goes before diastolic in the sample, the reverse of their order in the
                // request's property list.
                bloodPressureResult?.use { bloodPressureRes ->
                    body.bloodPressure = bloodPressureRes.map { data ->
                        BloodPressureSampleS(data.getLong("start_time"), data.getFloat("systolic").toDouble(), data.getFloat("diastolic").toDouble())
                    }.toList()
                }
                // The glucose value is multiplied by 18 before it is stored, so a reading of 5.5
                // becomes 99.0.
                bloodGlucoseResult?.use { bloodGlucoseRes ->
                    body.bloodGlucose = bloodGlucoseRes.map { data ->
                        BloodGlucoseSampleS(data.getLong("start_time"), data.getFloat("glucose").toDouble()*18)
                    }.toList()
                }

                // use closes each result once its rows are copied, so the mapping has to happen
                // inside the block.
                bodyTemperatureResult?.use { bodyTempRes ->
                    body.bodyTemperature = bodyTempRes.map { data ->
                        BodyTemperatureS(data.getLong("start_time"),  data.getFloat("temperature").toDouble())
                    }.toList()
                }

                // Add to set
                bodies.add(body)
            }

            // The whole set becomes a single JSON array with one element per day, built only after
            // every day has been read.
            val data = TerraManager.gson.toJson(bodies)

            // post data to webhook
            if (toWebhook) {
                // A random UUID tags this upload; the caller receives only this id, not the data.
                val dataId = UUID.randomUUID().toString()

                // The type label "body" and the scheduler flag go to postDataToTerra unchanged;
                // completion is called right after this call returns.
                this.samsungManager.postDataToTerra(data, "body", dataId, triggeredByScheduler)

                completion(dataId)
            }else{
                // Without a webhook, the caller receives the JSON text itself.
                completion(data)
            }
        }

        // None of the reads run until start is called; getBody itself does no reading.
        thread.start()
    }
    companion object {
        const val TAG = "SHealthBodyGetter"
    }
}
