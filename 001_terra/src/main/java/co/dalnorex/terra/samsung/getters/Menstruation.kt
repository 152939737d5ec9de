/*
 * Reads menstruation samples from the store one day at a time and writes each day's response to
 * the log. If the required permission is missing, getMenstruationData asks the store to request it
 * and returns without reading anything. The caller must then call again once the permission is
 * granted. Nothing is posted or passed back to the caller; the only outputs are the log lines and
 * the menstruationData field.
 */
package co.dalnorex.terra.samsung.getters

import android.content.Context
import android.util.Log

import co.dalnorex.terra.samsung.HealthStoreManager

import com.google.android.libraries.healthdata.data.ReadDataRequest
import com.google.android.libraries.healthdata.data.SampleDataTypes
import com.google.android.libraries.healthdata.data.SampleReadSpec
import com.google.android.libraries.healthdata.data.TimeSpec
import com.google.android.libraries.healthdata.permission.Permission
import com.google.gson.Gson

import java.time.Instant
import java.util.Date

/**
 * Keeps a store, a devId and a Context, and the read path here uses only the store.
 */
class Menstruation(
    private val store: HealthStoreManager,
    private val devId: String,
    private val context: Context
) {


    //The permissions needed to read the menstruation data
    private val requiredPermissions = setOf(
        Permission.builder()
            .setAccessType(0)
            .setDataType(SampleDataTypes.MENSTRUATION).build()
    )

    private val gson = Gson()
    private var menstruationData : String = ""

    //Collected menstruation payloads
    private val menstruationDataPayload = mutableSetOf<MenstruationData>()


    companion object {
        const val TAG = "MenstruationDataGetter"
    }
    /**
     * The parameters come in end-then-start order, while strideDay is called with start first.
     */
    fun getMenstruationData(endDate: Date, startDate: Date) {
        //Basic checks
        //Test for the permissions
        val grantedPermissions = store.checkPermissionsAcquired()
        // Unlike Daily, a missing permission starts a permission request instead of throwing, so
        // this call returns silently with nothing read.
        if (!grantedPermissions.containsAll(requiredPermissions)) {
            //Request the permissions
            store.requestPermission(requiredPermissions)
            return
        }

        // Each window starts at the yielded date and lasts exactly 86,400,000 ms without UTC
        // truncation. For example, a date at 15:30 gives a window from 15:30 to 15:30 the next
        // day.
        for (date in store.strideDay(startDate, endDate)) {

            //Start of the 24 hour period
            val startTime = date

            //End of the 24 hour period
            val endTime = Date.from(Instant.ofEpochMilli(date.time + (1000* 60 * 60 * 24)))


            //Get the menstruation data
            val menstruationRequest = ReadDataRequest.builder()
                .addSampleReadSpec(
                    SampleReadSpec.builder(SampleDataTypes.MENSTRUATION)
                        .build()
                )
                .setTimeSpec(
                    TimeSpec.builder()
                        .setStartTime(startTime.toInstant())
                        .setEndTime(endTime.toInstant())
                        .build()
                )
                .build()



            //Get the response from the store
            val menstruationResponse = store.healthDataStore.readData(menstruationRequest).get()


            // This log line is the only place the response is used; no samples are copied into
            // menstruationDataPayload.
            Log.i(TAG, "MenstruationData ${menstruationResponse.sampleDataSets}")






        }
        this.menstruationData = gson.toJson(menstruationData)


    }
}
