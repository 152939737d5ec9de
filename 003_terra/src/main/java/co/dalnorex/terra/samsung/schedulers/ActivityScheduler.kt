/*
 * Runs as a WorkManager job that, given a stored developer id and an available Health Connect SDK,
 * fetches activity data through SamsungHealthStoreManager for the span since the last sync and
 * then records the new sync second. The id, the last-sync second and the timer in milliseconds all
 * come from one private prefs file.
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

class ActivityScheduler(val context: Context, private val workerParameters: WorkerParameters) :
	CoroutineWorker(context, workerParameters) {
	private val preferences =
		context.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)

	/**
	 * Epoch seconds taken once at construction; it is both the default for a missing timestamp and
	 * the value written after a fetch.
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
						HealthDataTypes.ACTIVITY.permissions,
						false,
					) { _: Boolean, _: TerraError? ->
						latch.countDown()
					}
				//Wait for init
				try {
					// Waits at most 500 ms for the init callback; the boolean result is ignored,
					// so the run continues either way.
					latch.await(500, TimeUnit.MILLISECONDS)
				} catch (e: InterruptedException) {
					return Result.retry()
				}

				//Get last updated date
				val lastUpdated = preferences.getLong(
					"co.dalnorex.last.update.samsung.sdk.activity",
					now
				)

				// A missing sync time is stored as now and the run returns early. The timer is in
				// milliseconds, so the default 28800000 ms is 28800 s, or 8 hours.
				if (lastUpdated == now) {
					preferences.edit().putLong("co.dalnorex.last.update.samsung.sdk.activity", now).apply()
					return Result.success()
				} else if (lastUpdated + (preferences.getLong(
						"co.dalnorex.activity.timer",
						EIGHT_HOURS
					)) / 1000 < now
				) {
					// Example: last sync 1000 s with a timer of 3600000 ms gives 1000 + 3600 =
					// 4600, so this branch runs once now exceeds 4600.
					val start = Date.from(Instant.ofEpochSecond(lastUpdated))
					val stop = Date.from(Instant.now())
					//Get data from last updated value from Preferences
					healthManager.getActivity(start, stop, true)
					preferences.edit().putLong(
						"co.dalnorex.last.update.samsung.sdk.activity",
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
