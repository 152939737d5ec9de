/*
 * Reads body measurements from the health data store in day-sized windows and turns each window
 * into a BodyData record. It then posts all records as one JSON payload under the "body" label and
 * hands the converted TerraBody set to the caller's callback. Body keeps one payload set per
 * instance, which getBodyData clears on entry and fills as it walks the days, so the posted JSON
 * and the callback result come from the same set. Reads are synchronous, one per day. A failed
 * upload is only logged. A missing permission stops the call with an exception before any read
 * happens.
 */
package co.dalnorex.terra.samsung.getters

import android.util.Log

import co.dalnorex.terra.PermissionsNotGranted
import co.dalnorex.terra.backend.models.TerraBody
import co.dalnorex.terra.samsung.HealthStoreManager
import co.dalnorex.terra.samsung.convertBodyPayloadToTerraBody
import co.dalnorex.terra.samsung.enums.SamsungHealthPermissions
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

import com.google.android.libraries.healthdata.data.ReadDataRequest
import com.google.android.libraries.healthdata.data.SampleData
import com.google.android.libraries.healthdata.data.SampleDataTypes
import com.google.android.libraries.healthdata.data.SampleReadSpec
import com.google.android.libraries.healthdata.data.SeriesData
import com.google.android.libraries.healthdata.data.SeriesDataTypes
import com.google.android.libraries.healthdata.data.SeriesReadSpec
import com.google.android.libraries.healthdata.data.SeriesValue
import com.google.android.libraries.healthdata.data.TimeSpec
import com.google.android.libraries.healthdata.permission.Permission
import com.google.gson.Gson

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date

/**
 * The two ids are used only when posting, and one instance can run repeated fetches because its
 * payload set is reset at the start of each call.
 */
class Body(
    private val store: HealthStoreManager, private val devId: String, private val uniqueId: String
) {
    /**
     * One serializer, reused for each call's payload set.
     */
    private val gson: Gson = Gson()
    /**
     * Holds the JSON built by the most recent call that passed the permission check; it starts out
     * empty.
     */
    private var bodyData: String = ""
    /**
     * Every permission in the BODY group must be granted, since getBodyData checks them with
     * containsAll rather than any single match.
     */
    private val requiredPermissions: Set<Permission> = SamsungHealthPermissions.BODY.permissions_
    /**
     * Shared across calls on this instance: it is cleared when getBodyData starts, gets one
     * BodyData per day window, and is then serialized and converted.
     */
    private val bodyDataPayloads = mutableSetOf<BodyData>()

    companion object {
        // Log tag used when the upload fails.
        const val TAG: String = "BodyDataGetter"
    }

    /**
     * Runs the whole fetch, post and callback flow on the calling thread, and each day waits on
     * its read, so a long range means many blocking reads in a row. Dates are compared by their
     * epoch milliseconds, and the callback defaults to doing nothing.
     */
    fun getBodyData(startDate: Date, endDate: Date, callback: (Set<TerraBody>) -> Unit = {}) {
        // Permissions are checked once, before any read; if any required one is absent the else
        // branch throws and the callback never runs.
        val grantedPermissions = store.checkPermissionsAcquired()

        if (grantedPermissions.containsAll(requiredPermissions)) {

            // Clearing here keeps records from an earlier call out of this call's upload and
            // callback.
            bodyDataPayloads.clear()

            // Each date yielded by strideDay becomes one query window, and the two when blocks
            // below pick its start and end.
            for (date: Date in store.strideDay(startDate, endDate)) {

                // Example in epoch millis: a startDate of 90,000,000 makes the first window start
                // at 90,000,000, while a later date of 172,800,000 starts at 172,800,000.
                // Truncation happens on Instant, so day boundaries are UTC midnight rather than
                // device-local midnight.
                val startTime = when {

                    /**
                     * The first chunk starts exactly at the requested start date
                     */
                    date == startDate -> {
                        date.toInstant()
                    }

                    /**
                     * When the end date falls within 24 hours of this chunk
                     * we bound the timing to the end date
                     **/
                    date.time + 86400000 > endDate.time -> {
                        date.toInstant().truncatedTo(ChronoUnit.DAYS)
                    }

                    /**
                     * This code block handles the case where the difference between the
                     * inputted endDate and the start date is greater than 24 hours.
                     * We break it up to day chunks and query from the data source
                     */
                    else -> {
                        date.toInstant().truncatedTo(ChronoUnit.DAYS)
                    }
                }

                // Mirrors the start cases, with 86,400,000 ms as one day. For startDate 90,000,000
                // the first window ends at 176,400,000 truncated to 172,800,000. With endDate
                // 300,000,000, the date 259,200,000 is within a day of it, so that window ends
                // exactly at endDate. Other dates end at the next UTC midnight.
                val endTime = when {
                    date == startDate -> {
                        Instant.ofEpochMilli(date.time + 86_400_000).truncatedTo(ChronoUnit.DAYS)
                    }
                    date.time + 86_400_000 > endDate.time -> {
                        endDate.toInstant()
                    }
                    else -> {
                        Instant.ofEpochMilli(date.time + 86_400_000).truncatedTo(ChronoUnit.DAYS)
                    }
                }

                // All twelve types are read in one request for this window. The results are read
                // below by position: sample indices 0 to 10 follow the order of these
                // addSampleReadSpec calls, and series index 0 is heart rate. Adding, removing or
                // reordering a spec means updating those indices too.
                val bodySeriesRequest = ReadDataRequest.builder()
                    .addSampleReadSpec(SampleReadSpec.builder(SampleDataTypes.WEIGHT).build())
                    .addSampleReadSpec(SampleReadSpec.builder(SampleDataTypes.HEIGHT).build())
                    .addSampleReadSpec(SampleReadSpec.builder(SampleDataTypes.BLOOD_PRESSURE).build())
                    .addSampleReadSpec(SampleReadSpec.builder(SampleDataTypes.BLOOD_GLUCOSE).build())
                    .addSampleReadSpec(SampleReadSpec.builder(SampleDataTypes.LEAN_BODY_MASS).build())
                    .addSampleReadSpec(SampleReadSpec.builder(SampleDataTypes.BODY_FAT).build())
                    .addSampleReadSpec(SampleReadSpec.builder(SampleDataTypes.BODY_TEMPERATURE).build())
                    .addSampleReadSpec(SampleReadSpec.builder(SampleDataTypes.BONE_MASS).build())
                    .addSampleReadSpec(SampleReadSpec.builder(SampleDataTypes.OXYGEN_SATURATION).build())
                    .addSampleReadSpec(SampleReadSpec.builder(SampleDataTypes.BASAL_METABOLIC_RATE).build())
                    .addSampleReadSpec(SampleReadSpec.builder(SampleDataTypes.HRV_RMSSD).build())
                    .addSeriesReadSpec(SeriesReadSpec.builder(SeriesDataTypes.HEART_RATE).build())
                    .setTimeSpec(
                        TimeSpec.builder().setStartTime(startTime).setEndTime(endTime).build()
                    ).build()
                // get() blocks until the store answers and rethrows any read failure, which
                // nothing here catches, so one failed day aborts the whole call before anything is
                // posted.
                val bodySeriesData = store.healthDataStore.readData(bodySeriesRequest).get()

                // Fresh sets for every window, so each BodyData carries only the samples from its
                // own window.
                val bloodPressureData = mutableSetOf<BloodPressureSampleS>()
                val bloodGlucoseData = mutableSetOf<BloodGlucoseSampleS>()
                val weightData = mutableSetOf<WeightSampleS>()
                val heightData = mutableSetOf<HeightSampleS>()
                val bodyFatData = mutableSetOf<BodyFatSampleS>()
                val leanBodyMassData = mutableSetOf<LeanBodySampleS>()
                val heartRateData = mutableSetOf<HRSampleS>()
                val hrvData = mutableSetOf<HRVSampleS>()
                val basalMetabolicRate = mutableSetOf<BMRSampleS>()
                val boneMassData = mutableSetOf<BoneMassSampleS>()
                val bodyTemperatureData = mutableSetOf<BodyTemperatureS>()
                val oxygenSatData = mutableSetOf<Spo2SampleS>()

                // Single-value types are read through doubleValue, and every timestamp is kept as
                // epoch milliseconds.
                if (bodySeriesData.sampleDataSets[0].data.isNotEmpty()) {
                    for (weight: SampleData in bodySeriesData.sampleDataSets[0].data) {
                        val weightValue = weight.doubleValue
                        val timeValue = weight.time.toEpochMilli()
                        weightData.add(WeightSampleS(timeValue, weightValue))
                    }
                }

                if (bodySeriesData.sampleDataSets[1].data.isNotEmpty()) {
                    for (height: SampleData in bodySeriesData.sampleDataSets[1].data) {
                        val heightValue = height.doubleValue
                        val timeValue = height.time.toEpochMilli()
                        heightData.add(HeightSampleS(timeValue, heightValue))
                    }
                }

                // Blood pressure has two readings per sample, so each one is read through its own
                // field key rather than doubleValue.
                if (bodySeriesData.sampleDataSets[2].data.isNotEmpty()) {
                    for (bloodPressure: SampleData in bodySeriesData.sampleDataSets[2].data) {
                        val systolicValue = bloodPressure.getDoubleValue(SampleDataTypes.BLOOD_PRESSURE.systolic)
                        val timeValue = bloodPressure.time.toEpochMilli()
                        val diastolicValue = bloodPressure.getDoubleValue(SampleDataTypes.BLOOD_PRESSURE.diastolic)
                        bloodPressureData.add(
                            BloodPressureSampleS(timeValue, systolicValue, diastolicValue)
                        )
                    }
                }

                // Glucose is read through its level field key for the same reason.
                if (bodySeriesData.sampleDataSets[3].data.isNotEmpty()) {
                    for (bloodGlucose: SampleData in bodySeriesData.sampleDataSets[3].data) {
                        val glucoseLevel = bloodGlucose.getDoubleValue(SampleDataTypes.BLOOD_GLUCOSE.level)
                        val timestamp = bloodGlucose.time.toEpochMilli()
                        bloodGlucoseData.add(BloodGlucoseSampleS(timestamp, glucoseLevel))
                    }
                }

                if (bodySeriesData.sampleDataSets[4].data.isNotEmpty()) {
                    for (leanBody: SampleData in bodySeriesData.sampleDataSets[4].data) {
                        val leanBodyValue = leanBody.doubleValue
                        val leanBodyTime = leanBody.time.toEpochMilli()
                        leanBodyMassData.add(LeanBodySampleS(leanBodyTime, leanBodyValue))
                    }
                }

                if (bodySeriesData.sampleDataSets[5].data.isNotEmpty()) {
                    for (bodyFatSample: SampleData in bodySeriesData.sampleDataSets[5].data) {
                        val bodyFatValue = bodyFatSample.doubleValue
                        val bodyFatTime = bodyFatSample.time.toEpochMilli()
                        bodyFatData.add(BodyFatSampleS(bodyFatTime, bodyFatValue))
                    }
                }

                if (bodySeriesData.sampleDataSets[6].data.isNotEmpty()) {
                    for (bodyTemperatureSample: SampleData in bodySeriesData.sampleDataSets[6].data) {
                        val bodyTempValue = bodyTemperatureSample.doubleValue
                        val bodyTempTime = bodyTemperatureSample.time.toEpochMilli()
                        bodyTemperatureData.add(BodyTemperatureS(bodyTempTime, bodyTempValue))
                    }
                }

                if (bodySeriesData.sampleDataSets[7].data.isNotEmpty()) {
                    for (boneMassSample: SampleData in bodySeriesData.sampleDataSets[7].data) {
                        val boneMassValue = boneMassSample.doubleValue
                        val boneMassTime = boneMassSample.time.toEpochMilli()
                        boneMassData.add(BoneMassSampleS(boneMassTime, boneMassValue))
                    }
                }

                // Spo2SampleS, like HRVSampleS and HRSampleS below, takes the value before the
                // timestamp, unlike the other sample classes, so the argument order here must stay
                // in step with those constructors.
                if (bodySeriesData.sampleDataSets[8].data.isNotEmpty()) {
                    for (oxygenSatSample: SampleData in bodySeriesData.sampleDataSets[8].data) {
                        val oxygenSatVal = oxygenSatSample.doubleValue
                        val timeValue = oxygenSatSample.time.toEpochMilli()
                        oxygenSatData.add(Spo2SampleS(oxygenSatVal, timeValue))
                    }
                }

                if (bodySeriesData.sampleDataSets[9].data.isNotEmpty()) {
                    for (basalMetabolicRateSample: SampleData in bodySeriesData.sampleDataSets[9].data) {
                        val basalMetabolicValue = basalMetabolicRateSample.doubleValue
                        val timeValue = basalMetabolicRateSample.time.toEpochMilli()
                        basalMetabolicRate.add(BMRSampleS(timeValue, basalMetabolicValue))
                    }
                }

                if (bodySeriesData.sampleDataSets[10].data.isNotEmpty()) {
                    for (HRVSample: SampleData in bodySeriesData.sampleDataSets[10].data) {
                        val HRVValue = HRVSample.doubleValue
                        val HRVTime = HRVSample.time.toEpochMilli()
                        hrvData.add(HRVSampleS(HRVValue, HRVTime))
                    }
                }

                // Heart rate is a series, with each SeriesData holding several SeriesValue points;
                // every point becomes its own HRSampleS carrying a long rather than a double.
                if (bodySeriesData.seriesDataSets[0].data.isNotEmpty()) {
                    for (hrSeries: SeriesData in bodySeriesData.seriesDataSets[0].data) {

                        for (hrSample: SeriesValue in hrSeries.values) {
                            val heartRate = hrSample.longValue
                            val heartRateTime = hrSample.time.toEpochMilli()
                            heartRateData.add(HRSampleS(heartRate, heartRateTime))
                        }
                    }
                }
                // Window bounds are stored as epoch millis next to the sets, and the positional
                // arguments must match the parameter order of the BodyData constructor.
                bodyDataPayloads.add(
                    BodyData(
                        startTime.toEpochMilli(),
                        endTime.toEpochMilli(),
                        heightData,
                        weightData,
                        bodyFatData,
                        hrvData,
                        heartRateData,
                        basalMetabolicRate,
                        oxygenSatData,
                        bloodGlucoseData,
                        bloodPressureData,
                        bodyTemperatureData,
                        boneMassData,
                        leanBodyMassData
                    )
                )
            }
            // Serializes every window gathered in this call into one JSON payload and keeps it in
            // bodyData.
            bodyData = gson.toJson(bodyDataPayloads)

            // Any upload error is logged and swallowed, so the callback still receives the
            // converted data even when nothing reached the backend.
            try {
                HealthStoreManager.postData(bodyData, "body", uniqueId, devId)
            } catch (e: Exception) {
                Log.e(TAG, e.message.toString())
            }

            // The callback gets the conversion of the same payload set that was just serialized
            // and posted.
            callback(convertBodyPayloadToTerraBody(bodyDataPayloads))
        } else {
            // Thrown to the caller before anything has been read, cleared or posted.
            throw PermissionsNotGranted("The permissions for this endpoint has not been fully granted")
        }
    }
}
