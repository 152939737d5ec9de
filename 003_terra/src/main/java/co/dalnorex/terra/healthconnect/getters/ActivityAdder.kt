/*
 * Callback that adds each received ActivityData to the caller's mutable set.
 */
package co.dalnorex.terra.healthconnect.getters

import co.dalnorex.terra.healthconnect.models.ActivityData

internal class ActivityAdder(private val activities: MutableSet<ActivityData>) : (ActivityData) -> Unit {
    override fun invoke(activityData: ActivityData) {
        activities.add(activityData)
    }
}
