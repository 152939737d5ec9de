/*
 * Runs as a WorkManager job that fetches sleep data through SamsungHealthStoreManager for the span
 * between the stored last-sync second and now, then saves the new mark. It acts only with a
 * non-empty developer id and an available Health Connect SDK; all paths but an interrupted wait
 * return success, including a sync that is not yet due.
 */
package co.dalnorex.terra.samsung.schedulers

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import co.dalnorex.terra.EIGHT_HOURS
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.samsung.enums.HealthDataTypes
import java.time.Instant
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SleepScheduler(val context: Context, private val workerParameters: WorkerParameters) :
	CoroutineWorker(context, workerParameters) {
	private val preferences =
		context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)

	/**
	 * Read once when WorkManager constructs the worker, so it can lag the stop instant taken later
	 * in doWork.
	 */
	private val now = Instant.now().epochSecond

	override suspend fun doWork(): Result {
		val devId = preferences.getString("co.dalnorex.dev.id", "") ?: return Result.success()

		if (devId == "") {
			return Result.success()
		} else {
			if (HealthConnectClient.sdkStatus(context) == HealthConnectClient.SDK_AVAILABLE) {
				//Init
				val latch = CountDownLatch(1)

				val healthManager =
					SamsungHealthStoreManager(
						context,
						devId,
						HealthDataTypes.SLEEP.permissions,
						false,
					) { _: Boolean, _: TerraError? ->
						latch.countDown()
					}
				//Wait for init
				try {
					// The 500 ms cap keeps the job from blocking indefinitely on the init
					// callback; timing out is not treated as an error.
					latch.await(500, TimeUnit.MILLISECONDS)
				} catch (e: InterruptedException) {
					return Result.retry()
				}

				//Get last updated date
				val lastUpdated = preferences.getLong(
					"co.dalnorex.last.update.samsung.sdk.sleep",
					now
				)

				// A missing sync time is stored as now and the run returns early. The default timer,
				// 28800000 ms, is 28800 s between fetches.
				if (lastUpdated == now) {
					// Seeding the key means the next run has a real baseline and can pass the
					// timer check.
					preferences.edit().putLong("co.dalnorex.last.update.samsung.sdk.sleep", now).apply()
					return Result.success()
				} else if (lastUpdated + (preferences.getLong(
						"co.dalnorex.sleep.timer",
						EIGHT_HOURS
					)) / 1000 < now
				) {
					val start = Date.from(Instant.ofEpochSecond(lastUpdated))
					val stop = Date.from(Instant.now())
					//Get data from last updated value from Preferences
					healthManager.getSleep(start, stop, true)
					preferences.edit().putLong(
						"co.dalnorex.last.update.samsung.sdk.sleep",
						now
					).apply()
				}

				//Return success
				return Result.success()
			}
			return Result.success()
		}
	}
}
