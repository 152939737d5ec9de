/*
 * Only when scheduling is enabled and the step succeeded, queues a single ScheduleMimic run
 * through WorkManager. Its input is the user's resource and the manager's permission names joined
 * by commas.
 */
package co.dalnorex.terra

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf

import co.dalnorex.terra.healthconnect.ScheduleMimic
import co.dalnorex.terra.models.Users

import java.util.stream.Collectors

internal class MimicSchedulerCallback(
    private val schedulerOn: Boolean,
    private val constraints: Constraints,
    private val user: Users,
    private val terraManager: TerraManager,
    private val workManager: WorkManager
): ((Boolean, TerraError?)->Unit) {
    override fun invoke(success: Boolean, err: TerraError?) {
        if (schedulerOn && success) {
            val oneTimeRequest = OneTimeWorkRequestBuilder<ScheduleMimic>()
                .setConstraints(constraints)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).setInputData(workDataOf(
                    "resource" to user.resource,
                    "permissions" to terraManager.permissions.stream().map { it.name }.collect(Collectors.joining(","))
                ))
                .build()
            // The unique name comes from the lowercased resource. APPEND chains this run after any
            // pending run of the same name, so repeated successes for one resource run in order
            // rather than replacing each other.
            workManager
                .beginUniqueWork("co.dalnorex.${user.resource.lowercase()}.scheduler.mimic", ExistingWorkPolicy.APPEND, oneTimeRequest).enqueue()
        }
    }
}
