/*
 * Reads Google Fit history for the body data types over a date range and folds each one-day bucket
 * into a BodyData record. It passes the resulting set to the callback, then serializes it with
 * Gson and sends it through GoogleFit.postData. Both the success and failure listeners run on the
 * companion's single-thread executor, so bucket parsing happens off the caller's thread and
 * listeners from separate calls run one after another. The bodyData field holds only the JSON from
 * the most recent successful read. A missing signed-in account ends the call at once with
 * completion(false, empty set).
 */
package co.dalnorex.terra.googlefit.getters

import android.content.Context
import android.util.Log
import co.dalnorex.terra.googlefit.GoogleFit
import co.dalnorex.terra.googlefit.enums.GoogleFitPermissions
import co.dalnorex.terra.googlefit.models.BodyData
import co.dalnorex.terra.googlefit.models.GlucoseSample
import co.dalnorex.terra.googlefit.models.Source
import co.dalnorex.terra.googlefit.models.Spo2Sample
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.gson.Gson
import java.time.ZoneId
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Body(
    private val devId: String,
    private val userId: String,
    private val context: Context,
) {
    /**
     * Each entry becomes one read() on the request, so this list decides which data types can
     * appear in the buckets parsed below.
     */
    private val dTypes = GoogleFitPermissions.BODY.permissions
    private val gson = Gson()
    /**
     * Overwritten by every successful read, and written only after the completion callback has
     * already run.
     */
    private var bodyData = ""

    fun getBodyData(
        startTime: Date,
        endTime: Date,
        completion: (Boolean, Set<BodyData>) -> Unit = { _, _ -> }
    ) {
        // The requested range is shifted by the local UTC offset of the start time
        val offset = startTime.toInstant().atZone(ZoneId.systemDefault())
            .offset
            .totalSeconds

        // The offset comes from startTime alone and is subtracted from both bounds. With an offset
        // of 7200 both bounds move two hours earlier, and a zone west of UTC moves them later. A
        // three-day range gives up to three daily buckets.
        var bodyRequestBuilder = DataReadRequest.Builder()
            .enableServerQueries()
            .setTimeRange(
                startTime.toInstant().epochSecond - offset,
                endTime.toInstant().epochSecond - offset, TimeUnit.SECONDS
            )
            .bucketByTime(1, TimeUnit.DAYS)
        for (dtype in dTypes) {
            bodyRequestBuilder = bodyRequestBuilder.read(dtype)
        }
        // This local set shadows the field of the same name. Inside the listeners, bodyData is
        // this set and this.bodyData is the JSON string.
        val bodyData = mutableSetOf<BodyData>()
        val bodyRequest = bodyRequestBuilder.build()
        val account = GoogleSignIn.getLastSignedInAccount(context)
        // Without an account no history client can be built, so the caller gets false and an empty
        // set.
        if(account == null){
            Log.e(TAG, "No logged in account found")
            completion(false, bodyData)
            return
        }
        Fitness.getHistoryClient(context, account)
            .readData(bodyRequest)
            .addOnSuccessListener(executor) {
                // Every metric is reset for each bucket, so a type with no points that day stays
                // null or an empty list.
                for (day in it.buckets) {
                    var heightInM: Float? = null
                    var bodyFat: Float? = null
                    var hydrationInL: Float? = null
                    var bodyWeight: Float? = null
                    var avgHr: Float? = null
                    var bmrCalories: Float? = null
                    var bodyTemperature: Float? = null
                    var systolicBloodPressureInmmHg: Float? = null
                    var diastolicBloodPressureInmmHg: Float? = null
                    var oxygenSat: List<Spo2Sample> = listOf()
                    var glucoseSamples: List<GlucoseSample> = listOf()


                    // Built from every dataset in the bucket, including empty ones skipped below,
                    // so sources can list origins that added no values.
                    val srcs = day.dataSets.map { Source(it.dataSource.device.toString(), it.dataSource.appPackageName.toString()) }

                    for (dataSet in day.dataSets) {
                        // Skipping empty datasets keeps last() from throwing and keeps the
                        // heart-rate average from dividing by zero.
                        if (dataSet.dataPoints.isEmpty()) continue
                        when(dataSet.dataType){
                            DataType.TYPE_HEART_RATE_BPM -> {
                                // Mean of all BPM points in the day, for example 60, 70 and 80
                                // give 210 / 3 = 70.
                                avgHr = dataSet.dataPoints.fold(0f) { a, b ->
                                    a + b.getValue(Field.FIELD_BPM)
                                        .asFloat()
                                } / dataSet.dataPoints.size
                            }
                            DataType.TYPE_HEIGHT -> {
                                // Only the last point in the bucket is kept, and the same holds
                                // for body fat, weight, temperature and blood pressure.
                                heightInM = dataSet.dataPoints.last()
                                    .getValue(Field.FIELD_HEIGHT)
                                    .asFloat()
                            }
                            DataType.TYPE_BODY_FAT_PERCENTAGE -> {
                                bodyFat = dataSet.dataPoints.last()
                                    .getValue(Field.FIELD_PERCENTAGE)
                                    .asFloat()
                            }
                            DataType.TYPE_HYDRATION -> {
                                // Hydration is summed rather than averaged, for example 0.25 and
                                // 0.5 give 0.75.
                                hydrationInL = dataSet.dataPoints.fold(0f) { a, b -> a + b.getValue(Field.FIELD_VOLUME).asFloat() }
                            }
                            DataType.TYPE_WEIGHT -> {
                                bodyWeight = dataSet.dataPoints.last()
                                    .getValue(Field.FIELD_WEIGHT)
                                    .asFloat()
                            }
                            DataType.TYPE_CALORIES_EXPENDED -> {
                                // Takes the last calorie point of the day, not a total across
                                // points.
                                bmrCalories = dataSet.dataPoints.last()
                                    .getValue(Field.FIELD_CALORIES)
                                    .asFloat()
                            }
                            HealthDataTypes.TYPE_BODY_TEMPERATURE -> {
                                bodyTemperature = dataSet.dataPoints.last()
                                    .getValue(HealthFields.FIELD_BODY_TEMPERATURE)
                                    .asFloat()
                            }
                            HealthDataTypes.TYPE_BLOOD_PRESSURE -> {
                                systolicBloodPressureInmmHg = dataSet.dataPoints.last()
                                    .getValue(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC)
                                    .asFloat()
                                // Diastolic is read from the same last point as systolic, so the
                                // pair always comes from one reading.
                                diastolicBloodPressureInmmHg = dataSet.dataPoints.last()
                                    .getValue(HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC)
                                    .asFloat()
                            }
                            HealthDataTypes.TYPE_OXYGEN_SATURATION -> {
                                // Every point is kept with its timestamp in milliseconds, unlike
                                // the single-value metrics above.
                                oxygenSat = dataSet.dataPoints.map { Spo2Sample(it.getValue(HealthFields.FIELD_OXYGEN_SATURATION).asFloat(), it.getTimestamp(TimeUnit.MILLISECONDS)) }
                            }
                            HealthDataTypes.TYPE_BLOOD_GLUCOSE -> {
                                glucoseSamples = dataSet.dataPoints.map { GlucoseSample(it.getValue(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL).asFloat(), it.getTimestamp(TimeUnit.MILLISECONDS)) }
                            }

                            else -> {}
                        }
                    }

                    // The record's bounds are the bucket's own day bounds, not the requested
                    // range.
                    val startMills = day.getStartTime(TimeUnit.MILLISECONDS)
                    val endMills = day.getEndTime(TimeUnit.MILLISECONDS)

                    bodyData.add(
                        BodyData(
                            sources = srcs,
                            startTime = startMills,
                            endTime = endMills,
                            spo2Samples = oxygenSat,
                            bmrCals = bmrCalories,
                            bloodGlucoseSamples = glucoseSamples,
                            heightMeters = heightInM,
                            avgHrBpm = avgHr,
                            bodyFatPercentage = bodyFat,
                            hydrationLevelLiters = hydrationInL,
                            weightKg = bodyWeight,
                            bodyTemperatureCelcius = bodyTemperature,
                            systolicBloodPressureInmmHg = systolicBloodPressureInmmHg,
                            diastolicBloodPressureInmmHg = diastolicBloodPressureInmmHg
                        )
                    )
                }
                // The callback runs on the executor thread before the JSON is built and posted.
                completion(true, bodyData)
                this.bodyData = gson.toJson(bodyData)
                // The serialized set is sent under the "body" label with this instance's user and
                // developer ids.
                GoogleFit.postData(this.bodyData,"body",userId = this.userId, devId = devId)

            }
            .addOnFailureListener(executor) { e ->
                Log.e(TAG, "History read failed", e)
                // Nothing was parsed on this path, so the set passed here is empty.
                completion(false, bodyData)
            }
    }

    companion object {
        const val TAG = "BodyDataGetterGoogleFit"
        /**
         * One thread shared by every Body instance, so reads across instances are parsed one at a
         * time.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }
}
