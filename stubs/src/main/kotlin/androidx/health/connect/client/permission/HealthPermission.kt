// Stand-in for the Health Connect client library (androidx.health.connect.client): the permission
// strings, one read permission per record type.
package androidx.health.connect.client.permission

import androidx.health.connect.client.records.Record
import kotlin.reflect.KClass

class HealthPermission private constructor() {
    companion object {
        private const val READ_PERMISSION_PREFIX = "android.permission.health.READ_"

        /** E.g. HeartRateRecord -> "android.permission.health.READ_HEART_RATE". */
        @JvmStatic
        fun getReadPermission(recordType: KClass<out Record>): String {
            // Derived from the class name, unlike the library's table: ExerciseSessionRecord
            // yields READ_EXERCISE_SESSION here, not READ_EXERCISE.
            val name = recordType.simpleName!!.removeSuffix("Record")
            return READ_PERMISSION_PREFIX + name.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").uppercase()
        }
    }
}
