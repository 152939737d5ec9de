/*
 * Runs as a WorkManager coroutine job that fetches sleep data through the Sleep getter, for the
 * window from a saved epoch-second time to now. When the getter calls back, it moves that saved
 * time forward in shared preferences. Its prefs file and developer-id key are the same ones the
 * other scheduler workers read, while its own time key keeps its window separate. The fetch runs
 * on a thread started by doWork, which returns success without waiting.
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
import co.dalnorex.terra.samsung.getters.Sleep
import com.google.android.libraries.healthdata.HealthDataClient
import com.google.android.libraries.healthdata.HealthDataService
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date

class SleepSchedulerWorker(
    private val context: Context, private val params: WorkerParameters
) :
    CoroutineWorker(context, params) {

    companion object {
        const val TAG = "SamsungHealthSchedulerSleep"
        /**
         * Distinct from the daily and nutrition keys, so each data type keeps its own window
         * start.
         */
        const val LastUpdatedSleep = "co.dalnorex.autotime.sleep"
    }

    @SuppressLint("HardwareIds")
    private fun getUniqueId(): String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    override suspend fun doWork(): Result {
        val prefs =
            context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)

        val healthDataStore: HealthDataClient = HealthDataService.getClient(context)
        val healthStoreManager = HealthStoreManager(healthDataStore)

        val devId: String = prefs.getString("co.dalnorex.dev.id", null)!!
        val uniqueId: String = getUniqueId()!!

        val sleepGetter = Sleep(healthStoreManager, devId, uniqueId)
        Thread(Runnable {
            try {
                val lastUpdated = prefs.getLong(
                    LastUpdatedSleep, LocalDate.now()
                        .atStartOfDay()
                        .toInstant(
                            ZoneOffset.UTC
                        )
                        .epochSecond
                )

                // Epoch seconds from prefs become a Date because the getter takes Date bounds, so
                // the start always has a zero sub-second part.
                val startTime = Date.from(Instant.ofEpochSecond(lastUpdated))
                val endTime = Date.from(Instant.now())
                // The value saved is read from the clock inside the callback, not taken from
                // endTime.
                sleepGetter.getSleepData(startTime, endTime) {
                    prefs.edit()
                        .putLong(
                            LastUpdatedSleep, Instant.now().epochSecond
                        ).apply()
                }
            } catch (e: PermissionsNotGranted) {
                // Any other exception from the getter is not caught here and ends the thread.
                Log.e(TAG, "Permission not fully granted for this endpoint!")
            }
        }).start()

        return Result.success()
    }
}
