/*
 * A WorkManager coroutine worker fetches activity data from the health data store for the window
 * since the last recorded sync. doWork builds a HealthStoreManager from the HealthDataService
 * client and passes it to the Activity getter with a stored id and the device's ANDROID_ID. The
 * fetch runs on its own thread, and its callback saves the time that begins the next window.
 */
package co.dalnorex.terra.samsung.schedulers

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import co.dalnorex.terra.PermissionsNotGranted
import co.dalnorex.terra.samsung.HealthStoreManager
import co.dalnorex.terra.samsung.getters.Activity

import com.google.android.libraries.healthdata.HealthDataService

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date

class ActivitySchedulerWorker(
    private val context: Context,
    private val params: WorkerParameters
): CoroutineWorker(context, params) {

    companion object {
        const val TAG = "SamsungHealthSchedulerActivity"
        const val LastUpdatedActivity = "co.dalnorex.autotime.activity"
    }

    @SuppressLint("HardwareIds")
    private fun getUniqueId(): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    override suspend fun doWork(): Result {
        val TERRA_PREFERENCES_FILENAME = "co.dalnorex.terra.prefs"

        val sharedPrefs =
            context.getSharedPreferences(TERRA_PREFERENCES_FILENAME, Context.MODE_PRIVATE)

        val healthDataStore = HealthDataService.getClient(context)
        val healthStoreManager = HealthStoreManager(healthDataStore)

        // The id must already be saved; if it is absent, the !! throws and the worker fails before
        // fetching.
        val devId = sharedPrefs.getString("co.dalnorex.dev.id", null)!!
        val userId = getUniqueId()

        val activityGetter = Activity(healthStoreManager, devId, userId)

        Thread {
            try {
                // The value is in epoch seconds; with none saved, the window starts at midnight of
                // today's local date read as UTC.
                val epochSeconds = sharedPrefs.getLong(
                    LastUpdatedActivity,
                    LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC).epochSecond
                )

                val lastUpdatedActivity = Date.from(Instant.ofEpochSecond(epochSeconds))
                val now = Date.from(Instant.now())

                activityGetter.getActivityData(
                    lastUpdatedActivity,
                    now
                ) {
                    // The mark moves only when this callback runs, so a fetch that never calls it
                    // leaves the next run requesting the same window again.
                    sharedPrefs.edit().putLong(
                        LastUpdatedActivity,
                        Instant.now().epochSecond
                    ).apply()
                }
            } catch (exception: PermissionsNotGranted) {
                Log.e(TAG, "Permission not fully granted for this endpoint!")
            }
        }.start()

        // This returns once the thread has started, so the result does not reflect the fetch's
        // outcome.
        return Result.success()
    }
}
