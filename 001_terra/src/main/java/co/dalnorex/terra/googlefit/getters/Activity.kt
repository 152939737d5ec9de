/*
 * Reads workout sessions between two dates through the Google Fit sessions client and turns each
 * one into an ActivityData record of per-type samples and totals. A session read request asks for
 * every data type in the ACTIVITY permission set. It runs only when a signed-in Google account
 * exists. On success the response is walked session by session, and the records go to the
 * completion callback. The record set is then serialized with Gson and posted as "activity" data
 * for the user and developer ids. The listeners run on one executor that every instance shares.
 */
package co.dalnorex.terra.googlefit.getters

import android.content.Context
import android.util.Log

import co.dalnorex.terra.googlefit.GoogleFit
import co.dalnorex.terra.googlefit.enums.GoogleFitPermissions
import co.dalnorex.terra.googlefit.models.ActivityData
import co.dalnorex.terra.googlefit.models.CadenceSample
import co.dalnorex.terra.googlefit.models.DistanceSample
import co.dalnorex.terra.googlefit.models.HRSample
import co.dalnorex.terra.googlefit.models.LocationSample
import co.dalnorex.terra.googlefit.models.PowerSample
import co.dalnorex.terra.googlefit.models.RevolutionsSample
import co.dalnorex.terra.googlefit.models.Source
import co.dalnorex.terra.googlefit.models.SpeedSample
import co.dalnorex.terra.googlefit.models.Spo2Sample
import co.dalnorex.terra.googlefit.models.StepCadenceSample
import co.dalnorex.terra.googlefit.models.WorkoutExercise

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.request.SessionReadRequest
import com.google.android.gms.fitness.result.SessionReadResponse
import com.google.gson.Gson

import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The two ids are handed only to GoogleFit.postData, while the context is used to find the
 * signed-in account and build the sessions client.
 */
class Activity(private val devId: String, private val userId: String, private val context: Context) {
    /**
     * Every type in this list is added to the read request, so changing the ACTIVITY permission
     * set changes which data sets come back with each session.
     */
    private val dTypes = GoogleFitPermissions.ACTIVITY.permissions
    private val gson = Gson()
    /**
     * Holds the JSON of the most recent successful read, overwritten on each call before it is
     * posted.
     */
    private var activityData = ""

    /**
     * The completion defaults to a no-op, so callers may ignore the result and rely only on the
     * upload. Its Boolean is true only on the success path.
     */
    fun getActivityData(startTime: Date, endTime: Date, completion: (user: Boolean, data: Set<ActivityData>) -> Unit = {_,_ ->}) {
        // These four live outside the session loop but are reassigned at the start of each
        // session, so every record carries its own session's id, description, package and sources.
        var summaryId: String? = null
        var summaryDesc: String? = null
        var sessionSource: String? = null
        var sourceArray: MutableList<Source>? = null
        // One set collects every session's record and is the same object passed to the completion
        // and serialized afterwards.
        val activityDataPayload: MutableSet<ActivityData> = mutableSetOf()


        // Both ends are truncated to whole epoch seconds, e.g. 12:00:00.900 is sent as 12:00:00.
        // Sessions are read from all apps, not just this one.
        val activityRequest = SessionReadRequest.Builder()
            .enableServerQueries()
            .readSessionsFromAllApps()
            .setTimeInterval(startTime.toInstant().epochSecond, endTime.toInstant().epochSecond, TimeUnit.SECONDS).also { r ->
                for ( sType in dTypes) {
                    r.read(sType)
                }
            }.build()

        // Without a cached sign-in there is no account to build the sessions client, so no request
        // is sent at all.
        val lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context)
        if (lastSignedInAccount != null) {
            // The listeners run on the class's single-thread executor. The parsing, the completion
            // callback and the upload therefore run off the caller's thread.
            Fitness.getSessionsClient(context, lastSignedInAccount)
                .readSession(activityRequest)
                .addOnSuccessListener(executor, { sessionReadResponse: SessionReadResponse? ->
                    for (ses in sessionReadResponse!!.sessions) {
                        // Reset per session, so no session keeps the previous one's values.
                        var hrSamples : MutableList<HRSample> = mutableListOf()
                        // Scalars stay null and lists stay empty when the session has no data set
                        // of that type, so a record can tell "absent" from zero.
                        var activeCalories : Float? = null
                        var activity: Int? = null
                        var locationSamples : MutableList<LocationSample> = mutableListOf()
                        var powerSamples : MutableList<PowerSample> = mutableListOf()
                        var pedalingCadenceSamples : MutableList<CadenceSample> = mutableListOf()
                        var revolutionSamples : MutableList<RevolutionsSample> = mutableListOf()
                        var spO2Samples : MutableList<Spo2Sample> = mutableListOf()
                        var workoutExercise : MutableList<WorkoutExercise> = mutableListOf()
                        var bmrCalories : Float? = null
                        var distanceDeltaSamples : MutableList<DistanceSample> = mutableListOf()
                        var speedSamples : MutableList<SpeedSample> = mutableListOf()
                        var stepCadenceSamples : MutableList<StepCadenceSample> = mutableListOf()
                        var steps : Int? = null
                        summaryId = ses.identifier
                        summaryDesc = ses.description
                        sessionSource = ses.appPackageName

                        // The data sets are the ones the request asked for, restricted to this
                        // session's time span.
                        sessionReadResponse.getDataSet(ses).also { dataSet ->
                            sourceArray = dataSet.map { Source("${it.dataSource.device}", "${it.dataSource.appPackageName}") }.toMutableList()
                            for (dSet in dataSet) {
                                // Empty sets are skipped, which is what keeps the dataPoints[0]
                                // reads below from failing. If two sets share a type, the later
                                // one replaces the earlier.
                                if (dSet.dataPoints.isNotEmpty()) {
                                    when(dSet.dataType) {
                                        DataType.TYPE_HEART_RATE_BPM -> {
                                            // Heart rate, SpO2 and step cadence samples use the
                                            // point's timestamp. Location, power, pedaling cadence
                                            // and speed samples use its end time.
                                            hrSamples = dSet.dataPoints.map { HRSample(it.getValue(Field.FIELD_BPM).asFloat(), it.getTimestamp(TimeUnit.MILLISECONDS)) }.toMutableList()
                                        }
                                        DataType.TYPE_CALORIES_EXPENDED -> {
                                            // Calories are summed over every point in the set.
                                            activeCalories = dSet.dataPoints.fold(0f) { total, next -> total + next.getValue(Field.FIELD_CALORIES).asFloat() }
                                        }
                                        DataType.TYPE_ACTIVITY_SEGMENT -> {
                                            // Only the first segment's activity code is kept, even
                                            // when the session holds several segments.
                                            activity = dSet.dataPoints[0].getValue(Field.FIELD_ACTIVITY).asInt()
                                        }
                                        DataType.TYPE_LOCATION_SAMPLE -> {
                                            locationSamples = dSet.dataPoints.map {
                                                LocationSample(
                                                    it.getValue(Field.FIELD_LATITUDE).asFloat(),
                                                    it.getValue(Field.FIELD_LONGITUDE).asFloat(),
                                                    it.getValue(Field.FIELD_ACCURACY).asFloat(),
                                                    it.getValue(Field.FIELD_ALTITUDE).asFloat(),
                                                    it.getEndTime(TimeUnit.MILLISECONDS)
                                                )
                                            }.toMutableList()
                                        }
                                        DataType.TYPE_POWER_SAMPLE -> {
                                            powerSamples = dSet.dataPoints.map {
                                                PowerSample(
                                                    it.getValue(Field.FIELD_WATTS).asFloat(),
                                                    it.getEndTime(TimeUnit.MILLISECONDS)
                                                )
                                            }.toMutableList()
                                        }
                                        // Revolutions and distance keep both start and end times
                                        // because each point covers an interval rather than an
                                        // instant.
                                        DataType.TYPE_CYCLING_PEDALING_CUMULATIVE -> {
                                            revolutionSamples = dSet.dataPoints.map {
                                                RevolutionsSample(
                                                    it.getValue(Field.FIELD_REVOLUTIONS).asInt(),
                                                    it.getStartTime(TimeUnit.MILLISECONDS),
                                                    it.getEndTime(TimeUnit.MILLISECONDS)
                                                )
                                            }.toMutableList()
                                        }
                                        DataType.TYPE_CYCLING_PEDALING_CADENCE -> {
                                            pedalingCadenceSamples = dSet.dataPoints.map {
                                                CadenceSample(
                                                    it.getValue(Field.FIELD_RPM).asFloat(),
                                                    it.getEndTime(TimeUnit.MILLISECONDS)
                                                )
                                            }.toMutableList()
                                        }
                                        HealthDataTypes.TYPE_OXYGEN_SATURATION -> {
                                            spO2Samples = dSet.dataPoints.map {
                                                Spo2Sample(
                                                    it.getValue(HealthFields.FIELD_OXYGEN_SATURATION).asFloat(),
                                                    it.getTimestamp(TimeUnit.MILLISECONDS)
                                                )
                                            }.toMutableList()
                                        }
                                        // Each point becomes one exercise entry with its
                                        // repetitions, resistance type, resistance and duration
                                        // read as given.
                                        DataType.TYPE_WORKOUT_EXERCISE -> {
                                            workoutExercise = dSet.dataPoints.map {
                                                WorkoutExercise(
                                                    it.getValue(Field.FIELD_EXERCISE).asInt(),
                                                    it.getValue(Field.FIELD_REPETITIONS).asInt(),
                                                    it.getValue(Field.FIELD_RESISTANCE_TYPE).asInt(),
                                                    it.getValue(Field.FIELD_RESISTANCE).asFloat(),
                                                    it.getValue(Field.FIELD_DURATION).asInt()
                                                )
                                            }.toMutableList()
                                        }
                                        // Only the first point's rate is kept, unlike active
                                        // calories, which are summed.
                                        DataType.TYPE_BASAL_METABOLIC_RATE -> {
                                            bmrCalories = dSet.dataPoints[0].getValue(Field.FIELD_CALORIES).asFloat()
                                        }
                                        DataType.TYPE_DISTANCE_DELTA -> {
                                            distanceDeltaSamples = dSet.dataPoints.map {
                                                DistanceSample(it.getValue(Field.FIELD_DISTANCE).asFloat(), it.getStartTime(TimeUnit.MILLISECONDS), it.getEndTime(TimeUnit.MILLISECONDS))
                                            }.toMutableList()
                                        }
                                        DataType.TYPE_SPEED -> {
                                            speedSamples = dSet.dataPoints.map {
                                                SpeedSample(it.getValue(Field.FIELD_SPEED).asFloat(), it.getEndTime(TimeUnit.MILLISECONDS))
                                            }.toMutableList()
                                        }
                                        DataType.TYPE_STEP_COUNT_CADENCE -> {
                                            stepCadenceSamples = dSet.dataPoints.map {
                                                StepCadenceSample(it.getValue(Field.FIELD_RPM).asFloat(), it.getTimestamp(TimeUnit.MILLISECONDS))
                                            }.toMutableList()
                                        }
                                        DataType.TYPE_STEP_COUNT_DELTA -> {
                                            // Steps are summed over all delta points, e.g. points
                                            // of 120 and 80 steps give 200.
                                            steps = dSet.dataPoints.fold(0) { total, next -> total + next.getValue(Field.FIELD_STEPS).asInt() }
                                        }
                                    }
                                }
                            }
                            // Each session yields exactly one record, added even when every data
                            // set was empty.
                            activityDataPayload.add(
                                ActivityData(summaryId, summaryDesc, sessionSource, sourceArray,
                                    ses.getStartTime(TimeUnit.MILLISECONDS),
                                    ses.getEndTime(TimeUnit.MILLISECONDS),
                                    hrSamples, activeCalories, activity, locationSamples, powerSamples,
                                    pedalingCadenceSamples, revolutionSamples, spO2Samples,
                                    workoutExercise, bmrCalories, distanceDeltaSamples,
                                    speedSamples, stepCadenceSamples, steps
                                )
                            )
                        }
                    }
                    // The completion runs before serialization and upload, so it sees the data
                    // even if the post later fails.
                    completion.invoke(true, activityDataPayload)
                    activityData = this.gson.toJson(activityDataPayload)
                    // The upload is tagged "activity" and carries the user and developer ids given
                    // to the constructor.
                    GoogleFit.postData(activityData,"activity", userId, devId)
                })
                .addOnFailureListener(executor) { e ->
                    Log.e(TAG, "Session read failed", e)
                    // On a failed read the completion gets false, and nothing is serialized or
                    // posted.
                    completion.invoke(false, activityDataPayload)
                }
        } else {
            // With no account the completion gets false and an empty payload, and nothing is
            // posted.
            Log.e("ActivityDataGetterGoogleFit", "No logged in account found")
            completion.invoke(false, activityDataPayload)
        }
    }

    companion object {
        const val TAG = "ActivityDataGetterGoogleFit"
        /**
         * Held in the companion, so callbacks from all Activity instances share this single thread
         * and run one after another.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }
}
