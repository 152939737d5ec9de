/*
 * When scheduling is on and the step succeeded, enqueues a single one-time ScheduleMimic job. The
 * job's input holds the user's resource and the comma-joined permission names. Unlike the periodic
 * callback, it holds no latch, and on failure it does nothing.
 */
package co.dalnorex.terra

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import co.dalnorex.terra.healthconnect.ScheduleMimic
import co.dalnorex.terra.models.Users
import java.util.stream.Collectors

internal class ScheduleMimicCallback(
    private val schedulerOn: Boolean,
    private val constraints: Constraints,
    private val user: Users,
    private val terraManager: TerraManager,
    private val workManager: WorkManager,
): (Boolean, TerraError?) -> Unit {

    override fun invoke(success: Boolean, error: TerraError?) {
        if (schedulerOn && success) {
            val schedules = OneTimeWorkRequest.Builder(ScheduleMimic::class.java)
                .setConstraints(constraints)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            val scheduleData = workDataOf(
                "resource" to user.resource,
                "permissions" to terraManager.permissions.stream().map { it.name }
                    .collect(Collectors.joining(","))
            )
            val requestSchedules =
                schedules.setInputData(scheduleData).build()
            // The unique name is built per lowercased resource, and APPEND queues this job after
            // any pending one with that name, so repeated calls run in order instead of replacing
            // each other.
            workManager.beginUniqueWork(
                "co.dalnorex.${user.resource.lowercase()}.scheduler.mimic",
                ExistingWorkPolicy.APPEND,
                requestSchedules
            ).enqueue()

        }
    }

}
