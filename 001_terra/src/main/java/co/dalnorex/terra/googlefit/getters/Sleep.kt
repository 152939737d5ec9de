/*
 * Reads Google Fit sleep sessions for a time window and turns each session's heart-rate,
 * oxygen-saturation and sleep-segment points into a SleepData record. getSleepData builds one
 * SessionReadRequest for sleep sessions and the types in GoogleFitPermissions.SLEEP, then sends it
 * with the last signed-in Google account. The result set first goes to the caller's callback, then
 * is turned into JSON and posted through GoogleFit.postData. Both results and failures are handled
 * on a shared single-thread executor, and the JSON of the latest successful read is kept in
 * sleepData.
 */
package co.dalnorex.terra.googlefit.getters

import android.content.Context
import android.util.Log

import co.dalnorex.terra.googlefit.GoogleFit
import co.dalnorex.terra.googlefit.enums.GoogleFitPermissions
import co.dalnorex.terra.googlefit.models.HRSample
import co.dalnorex.terra.googlefit.models.SleepData
import co.dalnorex.terra.googlefit.models.SleepSample
import co.dalnorex.terra.googlefit.models.Source
import co.dalnorex.terra.googlefit.models.Spo2Sample

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.request.SessionReadRequest
import com.google.gson.Gson

import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Sleep(private val devId: String, private val userId: String, private val context: Context) {
    /**
     * Each type here is added to the request with read(), so a session's data sets only hold these
     * types; a type with no branch in the when below is read but dropped.
     */
    private val dTypes = GoogleFitPermissions.SLEEP.permissions
    private val gson = Gson()

    companion object {
        const val TAG = "SleepDataGetterGoogleFit"
        // Held in the companion, so it is shared by every Sleep instance and callbacks from all
        // instances run one at a time.
        private val executor = Executors.newSingleThreadExecutor()
    }

    /**
     * Stays empty until the first successful read; each later success overwrites it, and the write
     * happens on the executor thread.
     */
    var sleepData = ""

    /**
     * The completion defaults to a no-op and is called exactly once per call: with true and all
     * sessions on success, or with false and an empty set when the read fails or no account is
     * signed in.
     */
    fun getSleepData(startTime: Date, endTime: Date, completion: (Boolean, sleepData: Set<SleepData>) -> Unit = { _: Boolean, _: Set<SleepData> -> }) {

        var summaryID: String? = null
        var description: String? = null
        var sessionAppSource: String? = null
        var dataSources: List<Source> = listOf()
        val sleepDataPayload: MutableSet<SleepData> = mutableSetOf()

        // The bounds are cut to whole seconds through epochSecond, so a start at 10:00:00.750 is
        // sent as 10:00:00; sessions written by other apps are included.
        val sleepRequestBuilder = SessionReadRequest.Builder().includeSleepSessions().enableServerQueries().readSessionsFromAllApps().setTimeInterval(
                startTime.toInstant().epochSecond, endTime.toInstant().epochSecond, TimeUnit.SECONDS
        )

        for (dtype in dTypes) {
            sleepRequestBuilder.read(dtype)
        }

        val sleepRequest = sleepRequestBuilder.build()


        // When this is null, no request is sent at all.
        val account = GoogleSignIn.getLastSignedInAccount(context)

        if (account != null) {

            // The listeners run on the class's single thread, so completion and the post happen
            // off the calling thread.
            Fitness.getSessionsClient(context, account).readSession(sleepRequest)
                .addOnSuccessListener(executor) { sessionReadResponse ->
                    val sessions = sessionReadResponse.sessions

                    for (sleep in sessions) {
                        // Reset per session, so no session keeps the previous one's samples.
                        var oxygenSat: List<Spo2Sample> = listOf()
                        var hrSamples: List<HRSample> = listOf()
                        var sleepSamples: List<SleepSample> = listOf()

                        summaryID = sleep.identifier
                        description = sleep.description
                        sessionAppSource = sleep.appPackageName


                        val sleepDataSets: List<DataSet> = sessionReadResponse.getDataSet(sleep)

                        // One Source per data set, rebuilt for each session; the string templates
                        // turn a null device or package name into the text "null".
                        dataSources = sleepDataSets.map {
                            Source(
                                "${it.dataSource.device}",
                                "${it.dataSource.appPackageName}"
                            )
                        }

                        for (dataSet in sleepDataSets) {
                            // Empty data sets are skipped, so a missing type leaves its list
                            // empty; if two non-empty sets share a type, the later one replaces
                            // the earlier one's samples.
                            if (dataSet.dataPoints.isNotEmpty()) {
                                when (dataSet.dataType) {
                                    DataType.TYPE_HEART_RATE_BPM -> {
                                        hrSamples = dataSet.dataPoints.map {
                                            HRSample(
                                                it.getValue(
                                                    Field.FIELD_BPM
                                                ).asFloat(), it.getTimestamp(TimeUnit.MILLISECONDS)
                                            )
                                        }
                                    }
                                    HealthDataTypes.TYPE_OXYGEN_SATURATION -> {
                                        oxygenSat = dataSet.dataPoints.map {
                                            Spo2Sample(
                                                it.getValue(
                                                    HealthFields.FIELD_OXYGEN_SATURATION
                                                ).asFloat(), it.getTimestamp(TimeUnit.MILLISECONDS)
                                            )
                                        }
                                    }
                                    DataType.TYPE_SLEEP_SEGMENT -> {
                                        sleepSamples = dataSet.dataPoints.map {
                                            SleepSample(
                                                it.getValue(Field.FIELD_SLEEP_SEGMENT_TYPE).asInt(),
                                                it.getStartTime(TimeUnit.MILLISECONDS),
                                                it.getTimestamp(TimeUnit.MILLISECONDS)
                                            )
                                        }
                                    }
                                }
                            }

                        }
                        // Session bounds are read in milliseconds, unlike the seconds used in the
                        // request.
                        val start = sleep.getStartTime(TimeUnit.MILLISECONDS)
                        val end = sleep.getEndTime(TimeUnit.MILLISECONDS)
                        sleepDataPayload.add(
                            SleepData(
                                summaryID, description, sessionAppSource, dataSources, start, end, oxygenSat, sleepSamples, hrSamples
                            )
                        )
                    }
                    // The callback runs before serialising and posting, so the caller gets the
                    // results even if posting fails; it receives the same mutable set that is
                    // serialised next.
                    completion(true, sleepDataPayload)
                    sleepData = gson.toJson(sleepDataPayload)
                    // The data is posted under the "sleep" label with the userId and devId given
                    // to the constructor.
                    GoogleFit.postData(sleepData, "sleep", userId, devId)
                }
                .addOnFailureListener(executor) { e ->
                    Log.e(TAG, "Session read failed", e)
                    // No session has been added by this point, so the set passed here is empty.
                    completion(false, sleepDataPayload)
                }
        } else {
            Log.e(TAG, "No logged in account found")
            completion(false, sleepDataPayload)
        }
    }
}
