/*
 * Builds a user profile from the gender and date of birth held in the health data store, but only
 * after the store reports that both permissions are granted; otherwise it throws
 * PermissionsNotGranted without calling back. The two reads run in turn. The results are packed
 * into AthleteData, serialised with Gson into a companion field shared by every instance, and
 * posted through HealthStoreManager. The payload is then converted to TerraAthlete and handed to
 * the callback.
 */
package co.dalnorex.terra.samsung.getters

import android.util.Log
import co.dalnorex.terra.PermissionsNotGranted
import co.dalnorex.terra.backend.models.TerraAthlete
import co.dalnorex.terra.samsung.HealthStoreManager
import co.dalnorex.terra.samsung.convertAthletePayloadToTerraAthlete
import co.dalnorex.terra.samsung.models.AthleteData
import com.google.android.libraries.healthdata.data.ReadDataRequest
import com.google.android.libraries.healthdata.data.SampleDataTypes
import com.google.android.libraries.healthdata.data.SampleReadSpec
import com.google.android.libraries.healthdata.data.TimeSpec
import com.google.android.libraries.healthdata.permission.Permission
import com.google.gson.Gson
import java.time.Instant
import java.time.LocalDate

/**
 * store supplies both the permission check and the data store that the reads go through. devId and
 * uniqueId are passed unchanged to postData.
 */
class Athlete(private val store: HealthStoreManager, private val devId: String, private val uniqueId: String) {

    companion object {
        const val TAG = "AthleteDataGetter"
        /**
         * athleteData is shared by every Athlete instance. It keeps the JSON from the latest
         * profile build, and that value is stored even when posting it fails.
         */
        var athleteData = ""
    }

    private val gson = Gson()
    /**
     * Runs on the caller's thread. The callback defaults to doing nothing and runs only on the
     * granted path, after the post attempt.
     */
    fun getUserProfile(callback: (TerraAthlete) -> Unit = {}) {
        val userPermissionsRequired = setOf<Permission>(
            Permission.builder()
                .setDataType(SampleDataTypes.DATE_OF_BIRTH)
                .setAccessType(0)
                .build(),
            Permission.builder()
                .setDataType(SampleDataTypes.GENDER)
                .setAccessType(0)
                .build()
        )

        val permissionsAlreadyGranted = store.checkPermissionsAcquired()
        // Both the date-of-birth and gender permissions with access type 0 must already be held. A
        // grant set that contains only one of them goes to the throw below.
        if (permissionsAlreadyGranted.containsAll(userPermissionsRequired)) {
            // The time range runs from the epoch to now and the limit is 1, so this asks for at
            // most one gender sample across the whole history.
            val genderRequest = ReadDataRequest.builder()
                .addSampleReadSpec(
                    SampleReadSpec.builder(SampleDataTypes.GENDER)
                        .setLimit(1)
                        .build()
                )
                .setTimeSpec(
                    TimeSpec.builder()
                        .setStartTime(Instant.ofEpochMilli(0))
                        .setEndTime(Instant.now())
                        .build()
                )
                .build()

            val dobRequest = ReadDataRequest.builder()
                .addSampleReadSpec(
                    SampleReadSpec.builder(SampleDataTypes.DATE_OF_BIRTH)
                        .setLimit(1)
                        .build()
                )
                .setTimeSpec(
                    TimeSpec.builder()
                        .setStartTime(Instant.ofEpochMilli(0))
                        .setEndTime(Instant.now())
                        .build()
                )
                .build()

            // Each request is awaited with get() before the code moves on, so the date-of-birth
            // read starts only after the gender read returns.
            val genderResponse = store.healthDataStore.readData(genderRequest).get()
            val dobResponse = store.healthDataStore.readData(dobRequest).get()

            // Only the first data set is read, and dob stays null when it holds no samples or no
            // long values.
            val dobData = dobResponse.sampleDataSets[0].data
            var dob: String? = null

            dobData?.let {
                if (it.isNotEmpty()) {
                    val dobMapOfLongs = it[0].longValues
                    dobMapOfLongs?.let {
                        var year: Long = 0
                        var month: Long = 0
                        var day: Long = 0
                        // Fields are matched by key name. A missing key leaves its part at 0,
                        // which LocalDate.of rejects with a DateTimeException. For example, year
                        // 1990, month 3 and day 7 give the string 1990-03-07.
                        for ((key, value) in dobMapOfLongs) {
                            if (key.name == "year") {
                                year = value
                            }
                            if (key.name == "month") {
                                month = value
                            }
                            if (key.name == "day") {
                                day = value
                            }
                        }
                        // Built from fields so single-digit months and days are accepted
                        dob = LocalDate.of(year.toInt(), month.toInt(), day.toInt()).toString()
                    }
                }
            }

            val genderData = genderResponse.sampleDataSets[0].data
            var gender: String? = null

            // The enum value is copied as stored. gender stays null when there is no sample or no
            // enum value.
            genderData?.let {
                if (it.isNotEmpty()) {
                    val genderEnumValue = it[0].enumValue
                    genderEnumValue?.let {
                        gender = it
                    }
                }
            }
            val athletePayload = AthleteData(
                "", gender, dob
            )
            athleteData = gson.toJson(athletePayload)

            // A failure to post is logged under TAG and then swallowed, so the conversion and
            // callback below still run.
            try {
                HealthStoreManager.postData(athleteData, "athlete", uniqueId, devId)
            } catch (e: Exception) {
                Log.e(TAG, e.message.toString())
            }

            val athlete = convertAthletePayloadToTerraAthlete(athletePayload)
            callback(athlete)
        } else {
            // Thrown before any read is made, and the callback is never called.
            throw PermissionsNotGranted("The permissions for this endpoint has not been fully granted")
        }
    }
}
