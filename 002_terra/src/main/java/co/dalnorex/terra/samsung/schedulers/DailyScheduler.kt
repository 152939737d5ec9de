/*
 * Collects daily summary data from Samsung Health on a WorkManager schedule, throttled by a
 * per-type timer kept in SharedPreferences. The order matters: the manager is created and the
 * latch waited on first, then the due check runs, then getDaily, and only after that is the daily
 * timestamp saved.
 */
package co.dalnorex.terra.samsung.schedulers

import android.content.Context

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

class DailyScheduler(val context: Context, private val workerParameters: WorkerParameters) :
    CoroutineWorker(context, workerParameters) {
    /**
     * This is the same preferences file the other schedulers use, so they share the device id
     * while each data type keeps its own timestamp and timer keys.
     */
    private val preferences =
        context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)
    private val now = Instant.now().epochSecond

    override suspend fun doWork(): Result {
        val devId = preferences.getString("co.dalnorex.dev.id", "")

        return if (!devId.isNullOrEmpty()) {
            /* Set up new manager class, request permissions as needed.
             * ALL will request all permissions, use narrower permissions when possible. */
            val countDownLatch = CountDownLatch(1)
            val healthManager =
                SamsungHealthStoreManager(
                    context,
                    devId,
                    HealthDataPermissions.ALL.permissions,
                    false
                ) { _, _ -> countDownLatch.countDown() }

            // Wait up to 500ms for the permission callback
            try {
                // The latch is counted down by the manager's callback, whose two arguments are
                // ignored; await blocks the worker's thread for up to 500 ms.
                countDownLatch.await(500L, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                // Interruption is the only path that returns retry; every other outcome here
                // returns success.
                return Result.retry()
            }
            // Collect Data
            val lastUpdatedTimeStamp =
                preferences.getLong("co.dalnorex.last.update.samsung.sdk.daily", now)
            if (lastUpdatedTimeStamp == now) {
                return Result.success()
            }
            // The timer is treated as milliseconds because it is divided by 1000; a stored
            // 3,600,000 makes nextDue 3,600 seconds after the last update.
            val timer = preferences.getLong("co.dalnorex.daily.timer", EIGHT_HOURS)
            val nextDue = lastUpdatedTimeStamp + timer / 1000
            if (nextDue < now) {
                /*
                 * We will collect/filter data for the last day.
                 * */
                val startInstant = Instant.now().minusSeconds(ONE_DAY)
                val endInstant = Instant.now()
                val startDate = Date.from(startInstant)
                val endDate = Date.from(endInstant)
                // If getDaily throws, the timestamp below is never saved, so the next run still
                // finds collection due.
                healthManager.getDaily(startDate, endDate, true)
                preferences.edit()
                    .putLong("co.dalnorex.last.update.samsung.sdk.daily", now)
                    .apply()
            }
            return Result.success()
        } else {
            return Result.success()
        }
    }
}
