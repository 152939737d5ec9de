package co.dalnorex.terra.samsung.schedulers

import android.content.Context
import android.content.SharedPreferences
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import co.dalnorex.terra.EIGHT_HOURS
import co.dalnorex.terra.samsung.ONE_DAY
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.samsung.enums.HealthDataPermissions
import java.time.Instant
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SleepScheduler(
    val context: Context,
    private val workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters) {

    private val preferences: SharedPreferences = context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)
    /**
     * Captured once per run; it is both the default that marks a missing timestamp and the value
     * saved after sending.
     */
    private val now = Instant.now().epochSecond
    override suspend fun doWork(): Result {
        // Sends the last day of sleep data once the configured sleep timer has elapsed since the last update.
        val devId = preferences.getString("co.dalnorex.dev.id", "")
        // Without a developer id nothing is sent, and returning success stops WorkManager from
        // retrying.
        if (devId == null || devId == "") {
            return Result.success()
        }

        // Create new instance of the HealthStoreManager and wait briefly for it to connect.
        val countDownLatch = CountDownLatch(1)
        val manager = SamsungHealthStoreManager(context, devId, HealthDataPermissions.ALL.permissions, false) { _, _ ->
            countDownLatch.countDown()
        }
        try {
            // The await result is ignored, so after 500 ms the work goes on even if the manager
            // has not connected.
            countDownLatch.await(500, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            return Result.retry()
        }

        val lastTime = preferences.getLong("co.dalnorex.last.update.samsung.sdk.sleep", now)
        // Equal only when no timestamp is stored, since the read defaults to now.
        if (lastTime == now) {
            // the app has just been initiated. Wait till next cycle to start
            return Result.success()
        }
        // get the latest timer
        val timer = preferences.getLong("co.dalnorex.sleep.timer", EIGHT_HOURS) / 1000
        // check whether the sleep timer has elapsed since the last update
        if (lastTime + timer < now) {
            // The timer is stored in milliseconds, so the default 28800000 becomes 28800 s (8
            // hours) to compare with epoch seconds. The window spans the last 86400 s, one day.
            val fromDate = Date.from(Instant.now().minusSeconds(ONE_DAY))
            val toDate = Date.from(Instant.now())
            manager.getSleep(fromDate, toDate, true)
            preferences.edit().putLong("co.dalnorex.last.update.samsung.sdk.sleep", now).apply()
        }


        return Result.success()
    }
}
