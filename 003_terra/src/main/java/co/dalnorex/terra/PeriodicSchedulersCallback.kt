/*
 * After a successful step, and only when scheduling is on, registers one periodic WorkManager job
 * for each of the activity, daily, body and sleep permissions the manager holds. Each job repeats
 * at that kind's timer and receives the comma-joined permission names. The latch is counted down
 * on every call, so a thread waiting on it is always released.
 */
package co.dalnorex.terra

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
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
): ((Boolean, TerraError?)->Unit) {
    override fun invoke(
        success: Boolean,
        err: TerraError?
    ) {
        // When scheduling is off or the step failed, nothing is enqueued, and jobs already
        // registered under these names are left as they are.
        if (schedulerOn && success) {
            // Activity Scheduler
            if (terraManager.permissions.contains(Permissions.ACTIVITY)) {
                // The timer is read as milliseconds. WorkManager raises intervals below its
                // 15-minute periodic minimum to that minimum, so an activityTimer of 60000 runs
                // every 15 minutes, not every minute.
                val activityScheduler = PeriodicWorkRequestBuilder<ActivityScheduler>(Duration.ofMillis(terraManager.activityTimer))
                    .setConstraints(constraints)
                    .setInputData(
                        workDataOf(
                            "permissions" to terraManager.permissions.stream().map { it.name }
                                .collect(Collectors.joining(","))
                        )
                    )
                    .build()
                // REPLACE cancels any job already queued under this name and enqueues this one, so
                // a changed timer or permission set takes effect on the next call.
                workManager.enqueueUniquePeriodicWork("co.dalnorex.samsung.sdk.activity.scheduler", ExistingPeriodicWorkPolicy.REPLACE, activityScheduler)

            }

            // Daily Scheduler
            if (terraManager.permissions.contains(Permissions.DAILY)) {
                val dailyScheduler = PeriodicWorkRequestBuilder<DailyScheduler>(Duration.ofMillis(terraManager.dailyTimer))
                    .setConstraints(constraints)
                    .setInputData(
                        workDataOf(
                            "permissions" to terraManager.permissions.stream().map { it.name }
                                .collect(Collectors.joining(","))
                        )
                    )
                    .build()
                workManager.enqueueUniquePeriodicWork("co.dalnorex.samsung.sdk.daily.scheduler", ExistingPeriodicWorkPolicy.REPLACE, dailyScheduler)

            }

            // Body Scheduler
            if (terraManager.permissions.contains(Permissions.BODY)) {
                val bodyScheduler = PeriodicWorkRequestBuilder<BodyScheduler>(Duration.ofMillis(terraManager.bodyTimer))
                    .setConstraints(constraints)
                    .setInputData(
                        workDataOf(
                            "permissions" to terraManager.permissions.stream().map { it.name }
                                .collect(Collectors.joining(","))
                        )
                    )
                    .build()
                workManager.enqueueUniquePeriodicWork("co.dalnorex.samsung.sdk.body.scheduler", ExistingPeriodicWorkPolicy.REPLACE, bodyScheduler)

            }

            // Sleep Scheduler
            if (terraManager.permissions.contains(Permissions.SLEEP)) {
                val sleepScheduler = PeriodicWorkRequestBuilder<SleepScheduler>(Duration.ofMillis(terraManager.sleepTimer))
                    .setConstraints(constraints)
                    .setInputData(
                        workDataOf(
                            "permissions" to terraManager.permissions.stream().map { it.name }
                                .collect(Collectors.joining(","))
                        )
                    )
                    .build()
                workManager.enqueueUniquePeriodicWork("co.dalnorex.samsung.sdk.sleep.scheduler", ExistingPeriodicWorkPolicy.REPLACE, sleepScheduler)
            }

        }
        // This sits outside the if, so a disabled or failed call still counts down, and each call
        // lowers the count by exactly one.
        countDownLatch.countDown()

    }
}
