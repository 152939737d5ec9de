// Stand-in for the Health Connect client library (androidx.health.connect.client): what the
// Health Connect app itself would do on a device, for tests and the example. Its permission screen
// is played by answerPermissionRequest: it grants the permissions the user allows and gives back
// the result the permission contract reads.
package androidx.health.connect.client

import android.content.Context
import android.content.Intent

object HealthConnectStandIn {
    const val ACTION_REQUEST_PERMISSIONS = "androidx.health.ACTION_REQUEST_PERMISSIONS"
    const val EXTRA_PERMISSIONS = "androidx.health.EXTRA_PERMISSIONS"
    const val EXTRA_GRANTED_PERMISSIONS = "androidx.health.EXTRA_GRANTED_PERMISSIONS"

    /** Grants read permissions in the application's store, as the user would in Health Connect. */
    @JvmStatic
    fun grant(context: Context, permissions: Set<String>) = InMemoryHealthConnectClient.of(context).grant(permissions)

    /**
     * Answers a permission request the contract started: the user allows [allowed] of what was
     * asked (all of it by default). Returns the result data to hand back to the asking activity.
     */
    @JvmStatic
    @JvmOverloads
    fun answerPermissionRequest(context: Context, request: Intent, allowed: Set<String>? = null): Intent {
        val asked = request.getStringArrayExtra(EXTRA_PERMISSIONS)?.toSet() ?: emptySet()
        val granted = allowed?.intersect(asked) ?: asked
        grant(context, granted)
        return Intent().putExtra(EXTRA_GRANTED_PERMISSIONS, granted.toTypedArray())
    }
}
