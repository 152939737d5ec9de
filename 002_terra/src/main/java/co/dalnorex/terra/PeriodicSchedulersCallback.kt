/*
 * Runs after a setup step and, when scheduling is on and the step succeeded, registers one
 * periodic WorkManager job for each granted permission among ACTIVITY, DAILY, BODY and SLEEP. Each
 * job uses its own interval from the manager's matching timer, along with the shared constraints,
 * and receives the comma-joined permission names as input. Unique names with REPLACE mean that
 * running this again swaps each existing schedule instead of adding a second one. The latch is
 * counted down on every invocation, so a thread waiting on it is released even on failure or when
 * scheduling is off.
 */
package co.dalnorex.terra

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import co.dalnorex.terra.enums.Permissions
import co.dalnorex.terra.samsung.schedulers.ActivityScheduler
import co.dalnorex.terra.samsung.schedulers.BodyScheduler
import co.dalnorex.terra.samsung.schedulers.DailyScheduler
import co.dalnorex.terra.samsung.schedulers.SleepScheduler
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.stream.Collectors

internal class PeriodicSchedulersCallback(
    private val schedulerOn: Boolean,
    private val terraManager: TerraManager,
    private val constraints: Constraints,
    private val workManager: WorkManager,
    private val countDownLatch: CountDownLatch
): (Boolean, TerraError?) -> Unit {

    override fun invoke(success: Boolean, error: TerraError?) {
        // Failure or scheduling turned off skips all registration but still reaches the countDown
        // below.
        if (schedulerOn && success) {
            if (terraManager.permissions.contains(Permissions.ACTIVITY)) {
                // activityTimer is read as milliseconds, and WorkManager raises any periodic
                // interval below its 15 minute minimum to that minimum.
                val schedules = PeriodicWorkRequest.Builder(
                    ActivityScheduler::class.java, Duration.ofMillis(terraManager.activityTimer)
                ).setConstraints(constraints)
                // The permission set becomes one string, so ACTIVITY and SLEEP give
                // "ACTIVITY,SLEEP" in the set's iteration order; the worker gets every granted
                // permission, not just its own.
                val scheduleData = workDataOf(
                    "permissions" to terraManager.permissions.stream()
                        .map { it.name }.collect(Collectors.joining(","))
                )
                val requestSchedules =
                    schedules.setInputData(scheduleData).build()
                // REPLACE cancels any queued or running job under this name and starts this
                // request with a fresh period.
                workManager.enqueueUniquePeriodicWork(
                    "co.dalnorex.samsung.sdk.activity.scheduler",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    requestSchedules
                )
            }
            // The daily job follows the same pattern, with dailyTimer as its interval and its own
            // unique name.
            if (terraManager.permissions.contains(Permissions.DAILY)) {
                val schedules = PeriodicWorkRequest.Builder(
                    DailyScheduler::class.java, Duration.ofMillis(terraManager.dailyTimer)
                ).setConstraints(constraints)
                val scheduleData = workDataOf(
                    "permissions" to terraManager.permissions.stream()
                        .map { it.name }.collect(Collectors.joining(","))
                )
                val requestSchedules =
                    schedules.setInputData(scheduleData).build()
                workManager.enqueueUniquePeriodicWork(
                    "co.dalnorex.samsung.sdk.daily.scheduler",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    requestSchedules
                )
            }
            // The body job follows the same pattern, using bodyTimer and a separate unique name.
            if (terraManager.permissions.contains(Permissions.BODY)) {
                val schedules = PeriodicWorkRequest.Builder(
                    BodyScheduler::class.java, Duration.ofMillis(terraManager.bodyTimer)
                ).setConstraints(constraints)
                val scheduleData = workDataOf(
                    "permissions" to terraManager.permissions.stream()
                        .map { it.name }.collect(Collectors.joining(","))
                )
                val requestSchedules =
                    schedules.setInputData(scheduleData).build()
                workManager.enqueueUniquePeriodicWork(
                    "co.dalnorex.samsung.sdk.body.scheduler",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    requestSchedules
                )
            }
            // The sleep job uses sleepTimer and its own name, so each of the four can be replaced
            // on its own.
            if (terraManager.permissions.contains(Permissions.SLEEP)) {
                val schedules = PeriodicWorkRequest.Builder(
                    SleepScheduler::class.java, Duration.ofMillis(terraManager.sleepTimer)
                ).setConstraints(constraints)
                val scheduleData = workDataOf(
                    "permissions" to terraManager.permissions.stream()
                        .map { it.name }.collect(Collectors.joining(","))
                )
                val requestSchedules =
                    schedules.setInputData(scheduleData).build()
                workManager.enqueueUniquePeriodicWork(
                    "co.dalnorex.samsung.sdk.sleep.scheduler",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    requestSchedules
                )
            }
        }
        // Counted once per call, outside the if, so a waiter is never left blocked whatever the
        // outcome.
        countDownLatch.countDown()
    }

}
