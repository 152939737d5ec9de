/*
 * Reads daily fitness history from Google Fit over a date range, reduces each one-day bucket to a
 * DailyData record, serializes the set to JSON, posts it through GoogleFit.postData and reports to
 * a callback. getDailyData builds one DataReadRequest covering every data type in
 * GoogleFitPermissions.DAILY and sends it through the History client of the last signed-in
 * account. The response is handled on a single-thread executor shared by all instances. A
 * successful read stores its JSON in dailyData and passes the records to completion; a failed read
 * or a missing account passes false and an empty set.
 */
package co.dalnorex.terra.googlefit.getters

import android.content.Context
import android.util.Log

import co.dalnorex.terra.googlefit.GoogleFit
import co.dalnorex.terra.googlefit.enums.GoogleFitPermissions
import co.dalnorex.terra.googlefit.models.DailyData
import co.dalnorex.terra.googlefit.models.HRSample
import co.dalnorex.terra.googlefit.models.Source

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.gson.Gson

import java.time.ZoneId
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Daily(
    private val devId: String,
    private val userId: String,
    private val context: Context,

    ){
    companion object {
        const val TAG = "DailyDataGetterGoogleFit"
        /**
         * Lives in the companion object, so success and failure handlers from every Daily instance
         * run one after another on this one background thread.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }

    private val dTypes = GoogleFitPermissions.DAILY.permissions
    private val gson = Gson()
    /**
     * Assigned only in the success handler, so a failed read leaves the previous result in place.
     */
    var dailyData = ""



    fun getDailyData(
        startDate: Date,
        endDate: Date,
        completion: (Boolean, Set<DailyData>) -> Unit = { _, _ -> }
    ) {
        // Equal start and end would give an empty range, so end is pushed forward 86400 seconds; a
        // start and end both at midnight become midnight to the next midnight.
        var end = endDate
        if(startDate == end){
            end = Date.from(startDate.toInstant().plusSeconds(86400));
        }
        // The local zone's offset at startDate is subtracted from both bounds, which keeps the
        // range length the same; with an offset of 7200, epoch second 100000 becomes 92800.
        val offsetSeconds =
            startDate.toInstant().atZone(ZoneId.systemDefault()).offset.totalSeconds
        val dailyRequestBuilder = DataReadRequest.Builder()
            .enableServerQueries()
            .setTimeRange(startDate.toInstant().epochSecond - offsetSeconds, end.toInstant().epochSecond- offsetSeconds, TimeUnit.SECONDS)
            .bucketByTime(1, TimeUnit.DAYS)
        for (i in dTypes) {
            dailyRequestBuilder.read(i)
        }
        val dailyRequest = dailyRequestBuilder.build()

        // Filled inside the success listener, so it is complete only when completion receives it.
        val dailyDataPayload = mutableSetOf<DailyData>()
        // completion runs on the class's background thread, not the caller's thread. With no
        // signed-in account, no request is made.
        GoogleSignIn.getLastSignedInAccount(context)?.let { account ->
            Fitness.getHistoryClient(context, account)
                .readData(dailyRequest)
                .addOnSuccessListener(executor) { resp ->
                    resp.buckets.forEach { bucket ->
                        var hrSamples: List<HRSample> = listOf()
                        var avgHr: Float? = null
                        var minHR: Float? = null
                        var maxHR: Float? = null
                        var steps: Int? = null
                        var bmrCalories: Float? = null
                        var avgPower: Int? = null
                        var vo2max: Float? = null
                        var totalCaloriesBurned: Float? = null
                        var distanceM: Float? = null
                        var activityMilliSeconds: Int? = null
                        var elevationGainedM: Float? = null
                        // Built from every dataset in the bucket, including datasets that hold no
                        // points.
                        val datasources = bucket.dataSets.map { ds ->
                            Source(
                                ds.dataSource.device.toString(),
                                ds.dataSource.appPackageName.toString()
                            )
                        }
                        // Empty datasets are skipped, which also keeps the [0] indexing, maxOf and
                        // minOf below from throwing on empty lists.
                        bucket.dataSets.forEach { dataSet ->
                            if (dataSet.dataPoints.isNotEmpty()) {
                                // Types not listed here are ignored, and a later dataset of the
                                // same type overwrites an earlier one's values.
                                when (dataSet.dataType) {
                                    DataType.TYPE_BASAL_METABOLIC_RATE -> {
                                        // Only the first data point of the dataset is read.
                                        bmrCalories =
                                            dataSet.dataPoints[0].getValue(Field.FIELD_CALORIES)
                                                .asFloat()
                                    }
                                    // Every point becomes an HRSample with its bpm and millisecond
                                    // timestamp, and min, max and mean are taken over all points;
                                    // bpm 60, 70 and 80 give min 60, max 80 and mean 70.
                                    DataType.TYPE_HEART_RATE_BPM -> {
                                        hrSamples = dataSet.dataPoints.map {
                                            HRSample(
                                                it.getValue(Field.FIELD_BPM).asFloat(),
                                                it.getTimestamp(TimeUnit.MILLISECONDS)
                                            )
                                        }
                                        // calculate hr stats
                                        maxHR = dataSet.dataPoints.maxOf { it.getValue(Field.FIELD_BPM).asFloat() }
                                        minHR = dataSet.dataPoints.minOf { it.getValue(Field.FIELD_BPM).asFloat() }
                                        // Summed in a Double and only turned into a Float after
                                        // dividing by the point count.
                                        var hrSum = 0.0
                                        dataSet.dataPoints.forEach {
                                            hrSum += it.getValue(Field.FIELD_BPM).asFloat()
                                        }
                                        avgHr = (hrSum / dataSet.dataPoints.size).toFloat()
                                    }
                                    DataType.TYPE_DISTANCE_DELTA -> {
                                        // Distance deltas are added across all points, so 120.5
                                        // and 300 give 420.5.
                                        var distance = 0.0
                                        dataSet.dataPoints.forEach {
                                            distance += it.getValue(Field.FIELD_DISTANCE).asFloat()
                                        }
                                        distanceM = distance.toFloat()
                                    }
                                    DataType.TYPE_LOCATION_SAMPLE->{
                                        // The first sample's altitude is the baseline, which is
                                        // why the loop below starts at the second point.
                                        var previousAltitude = dataSet.dataPoints[0].getValue(
                                            Field.FIELD_ALTITUDE).asFloat();
                                        var elevationGain = 0.toFloat();
                                        dataSet.dataPoints.slice(1 until dataSet.dataPoints.size).forEach {

                                            val altitude = it.getValue(Field.FIELD_ALTITUDE).asFloat()
                                            // Only climbs count; altitudes 100, 105, 103, 110 give
                                            // 5 plus 7, a gain of 12, and the drop of 2 is
                                            // ignored.
                                            if(altitude > previousAltitude) {
                                                elevationGain += altitude - previousAltitude
                                            }
                                            // The baseline moves on each sample, whether it rose
                                            // or fell.
                                            previousAltitude = it.getValue(Field.FIELD_ALTITUDE).asFloat()

                                        }
                                        elevationGainedM = elevationGain;
                                    }
                                    DataType.AGGREGATE_ACTIVITY_SUMMARY -> {
                                        // Reads the duration field of the first point only, as an
                                        // Int.
                                        activityMilliSeconds =
                                            dataSet.dataPoints[0].getValue(Field.FIELD_DURATION)
                                                .asInt()

                                    }
                                    DataType.AGGREGATE_CALORIES_EXPENDED -> {
                                        totalCaloriesBurned = dataSet.dataPoints[0].getValue(Field.FIELD_CALORIES).asFloat()
                                    }
                                    DataType.TYPE_STEP_COUNT_DELTA -> {
                                        // Step deltas are added together, so 300 and 450 give 750.
                                        var stepCounter = 0
                                        dataSet.dataPoints.forEach {
                                            stepCounter += it.getValue(Field.FIELD_STEPS).asInt()
                                        }
                                        steps = stepCounter
                                    }
                                    else -> {}
                                }
                            }
                        }
                        // Bucket bounds are read in milliseconds, matching the HRSample
                        // timestamps.
                        val startTime = bucket.getStartTime(TimeUnit.MILLISECONDS)
                        val endTime = bucket.getEndTime(TimeUnit.MILLISECONDS)
                        // The same offsetSeconds, taken at startDate, goes into every record,
                        // whichever day its bucket covers.
                        dailyDataPayload += DailyData(
                            datasources,
                            offsetSeconds,
                            startTime,
                            endTime,
                            hrSamples,
                            totalCaloriesBurned,
                            bmrCalories,
                            avgPower,
                            vo2max,
                            null,
                            steps,
                            minHR,
                            avgHr,
                            maxHR,
                            null,
                            activityMilliSeconds,
                            distanceM,
                            elevationGainedM,
                            null,
                        )
                    }
                    // Serialized only after all buckets are processed, then posted as "daily", and
                    // completion runs after postData returns.
                    dailyData = gson.toJson(dailyDataPayload)
                    GoogleFit.postData(dailyData, "daily", userId, devId)
                    completion(true, dailyDataPayload)
                }
                .addOnFailureListener(executor) { e ->
                    Log.e(TAG, "History read failed", e)
                    // Gets a new empty set, and dailyData keeps its previous value.
                    completion(false, mutableSetOf())
                }
        } ?: run {
            // No request is made here, so completion runs straight away on the caller's thread
            // rather than on the executor.
            Log.e(TAG, "No logged in account found")
            completion(false, mutableSetOf())
        }

    }


}
