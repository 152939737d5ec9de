/*
 * A WorkManager coroutine worker fetches body data from the health data store for the window since
 * the last recorded body sync. doWork creates a HealthStoreManager over the HealthDataService
 * client and gives it to the Body getter along with a stored id and the device's ANDROID_ID. The
 * fetch runs on a separate thread, whose callback stores the current time as the next window's
 * start.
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
import co.dalnorex.terra.samsung.getters.Body

import com.google.android.libraries.healthdata.HealthDataService

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date

class BodySchedulerWorker(
    private val context: Context,
    private val params: WorkerParameters
): CoroutineWorker(context, params) {

    companion object {
        const val TAG = "SamsungHealthSchedulerBody"
        const val LastUpdatedBody = "co.dalnorex.autotime.body"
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

        // A missing stored id makes the !! throw, so this key must be written before the worker
        // runs.
        val devId = sharedPrefs.getString("co.dalnorex.dev.id", null)!!
        val userId = getUniqueId()

        val bodyGetter = Body(healthStoreManager, devId, userId)

        Thread {
            try {
                // The key is separate from the activity worker's, so each kind of data keeps its
                // own sync point; the first run starts at today's local midnight taken as UTC.
                val epochSecond = sharedPrefs.getLong(
                    LastUpdatedBody,
                    LocalDate.now().atStartOfDay().toInstant(ZoneOffset.UTC).epochSecond
                )

                val lastUpdatedBody = Date.from(Instant.ofEpochSecond(epochSecond))
                val now = Date.from(Instant.now())

                bodyGetter.getBodyData(
                    lastUpdatedBody,
                    now
                ) {
                    // The time written is when the callback runs, not the window end passed in.
                    sharedPrefs.edit().putLong(
                        LastUpdatedBody,
                        Instant.now().epochSecond
                    ).apply()
                }
            } catch (exception: PermissionsNotGranted) {
                Log.e(TAG, "Permission not fully granted for this endpoint!")
            }
        }.start()

        // This success is reported before the fetch on the background thread finishes.
        return Result.success()
    }
}
